/*
 * Represents a named, described group of assessment protocols, built either from explicit values
 * or from a JSON object. When parsing, each element of the "protocols" array is turned into a
 * TPAssessmentProtocol in array order. Equality, hashing and ordering use only the numeric id.
 */
package us.jalrinor.library.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import us.jalrinor.library.utility.TPUtility;

public class TPProtocolGroup implements Comparable<TPProtocolGroup>
{
    private int objectId, orderNumber;
    private String name, description;
    private ArrayList<TPAssessmentProtocol> protocols;

    public TPProtocolGroup(int objectId,
                           int orderNumber,
                           String name,
                           String description,
                           ArrayList<TPAssessmentProtocol> protocols)
    {
        this.objectId = objectId;
        this.orderNumber = orderNumber;
        this.name = name;
        this.description = description;
        this.protocols = protocols;
    }

    public TPProtocolGroup(JSONObject json) throws JSONException
    {
        // A missing or null id becomes -1, and a missing or null order_num becomes 999999.
        // group_name, group_description and the protocols array are required and throw
        // JSONException when absent.
        objectId = TPUtility.checkJSONObjectForNull(json, "id") ? -1 : json.getInt("id");
        orderNumber = TPUtility.checkJSONObjectForNull(json, "order_num") ? 999999 : json.getInt("order_num");
        name = json.getString("group_name");
        description = json.getString("group_description");

        protocols = new ArrayList<>();

        JSONArray protocolArray = json.getJSONArray("protocols");
        for (int i = 0; i < protocolArray.length(); i++)
        {
            JSONObject protocolObject = protocolArray.getJSONObject(i);
            protocols.add(new TPAssessmentProtocol(protocolObject));
        }
    }

    /**
     * Returns the internal list itself, so changes made by the caller are visible in the group.
     */
    public ArrayList<TPAssessmentProtocol> getProtocols()
    {
        return protocols;
    }

    @Override
    public boolean equals(Object object)
    {
        boolean result = false;

        if (object instanceof TPProtocolGroup)
        {
            TPProtocolGroup obj = (TPProtocolGroup) object;
            // orderNumber, name and the protocols play no part in equals or compareTo.
            result = objectId == obj.objectId;
        }

        return result;
    }

    @Override
    public int hashCode()
    {
        return objectId;
    }

    @Override
    public int compareTo(TPProtocolGroup another)
    {
        return Integer.compare(objectId, another.objectId);
    }
}
