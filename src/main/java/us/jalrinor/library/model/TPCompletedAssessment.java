/*
 * Records an assessment a client has done from a template. It holds trainer and client ids, a name
 * and description, the done and next-due dates, and a list of assessment protocols. It can be
 * built from full values, from a short form without ids, dates or protocols, or from a JSON
 * object. convertToJSON writes out the same keys that the JSON constructor reads, including each
 * protocol's own JSON. Identity and ordering both use object id and template id together.
 */
package us.jalrinor.library.model;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import us.jalrinor.library.utility.TPUtility;

public class TPCompletedAssessment implements Comparable<TPCompletedAssessment> {
    private int objectId;
    private int templateId;
    private int ownerId;
    private int clientId;
    private String name;
    private String description;
    private Date doneDate;
    private Date nextDate;
    private ArrayList<TPAssessmentProtocol> protocols;

    public TPCompletedAssessment(int objectId, int templateId, int ownerId, int clientId, String name, String description, Date doneDate, Date nextDate, ArrayList<TPAssessmentProtocol> protocols) {
        this.objectId = objectId;
        this.templateId = templateId;
        this.ownerId = ownerId;
        this.clientId = clientId;
        this.name = name;
        this.description = description;
        this.doneDate = doneDate;
        this.nextDate = nextDate;
        this.protocols = protocols;
    }

    /**
     * Leaves objectId and templateId at 0 and both dates and protocols null. setProtocols must
     * give a list before convertToJSON is called, because that method iterates the list.
     */
    public TPCompletedAssessment(int ownerId, int client_id, String name, String description) {
        this.ownerId = ownerId;
        this.clientId = client_id;
        this.name = name;
        this.description = description;
    }

    public TPCompletedAssessment(JSONObject object) throws JSONException, ParseException {
        // Missing or null id keys default to -1.
        objectId = TPUtility.checkJSONObjectForNull(object, "id") ? -1 : object.getInt("id");
        ownerId = TPUtility.checkJSONObjectForNull(object, "trainer_id") ? -1 : object.getInt("trainer_id");
        clientId = TPUtility.checkJSONObjectForNull(object, "client_id") ? -1 : object.getInt("client_id");
        templateId = TPUtility.checkJSONObjectForNull(object, "template_id") ? -1 : object.getInt("template_id");
        // A missing or null date key hands null to TPUtility.readDate instead of a string; the
        // same holds for the next-date key below.
        doneDate = TPUtility.readDate(TPUtility.checkJSONObjectForNull(object, "assessment_date") ? null : object.getString("assessment_date"));
        nextDate = TPUtility.readDate(TPUtility.checkJSONObjectForNull(object, "next_assessment_date") ? null : object.getString("next_assessment_date"));
        // Name, description and the protocols array are required keys, because the getters throw
        // JSONException when a key is absent.
        name = object.getString("name").trim();
        description = object.getString("description").trim();
        protocols = new ArrayList<>();

        JSONArray jsonArray = object.getJSONArray("protocols");

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            // Each array element is parsed into a TPAssessmentProtocol in array order.
            protocols.add(new TPAssessmentProtocol(jsonObject));
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof TPCompletedAssessment) {
            TPCompletedAssessment assessment = (TPCompletedAssessment) obj;
            return objectId == assessment.objectId && templateId == assessment.templateId;
        } else
            return false;
    }

    @Override
    public int compareTo(TPCompletedAssessment entry) {
        // Orders by object id first, then template id. For example, (id 4, template 2) against (id
        // 4, template 7) gives a negative result.
        int result = Integer.compare(objectId, entry.objectId);
        return result != 0 ? result : Integer.compare(templateId, entry.templateId);
    }


    public Date getNextDate() {
        return nextDate;
    }

    public int getTemplateId() {
        return templateId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Date getDoneDate() {
        return doneDate;
    }

    /**
     * Replaces the list reference; the given list is not copied.
     */
    public void setProtocols(ArrayList<TPAssessmentProtocol> protocols) {
        this.protocols = protocols;
    }

    public void setDoneDate(Date date) {
        doneDate = date;
    }

    public void setNextDate(Date date) {
        nextDate = date;
    }

    public ArrayList<TPAssessmentProtocol> getProtocols() {
        return protocols;
    }

    public JSONObject convertToJSON() throws JSONException {
        JSONObject assessmentObject = new JSONObject();
        assessmentObject.put("id", objectId);
        assessmentObject.put("trainer_id", ownerId);
        assessmentObject.put("client_id", clientId);
        assessmentObject.put("template_id", templateId);
        // Dates are formatted with TPUtility.convertDateToString, so this is the inverse of the
        // readDate step in the JSON constructor.
        assessmentObject.put("assessment_date", TPUtility.convertDateToString(doneDate));
        assessmentObject.put("next_assessment_date", TPUtility.convertDateToString(nextDate));
        assessmentObject.put("name", name);
        assessmentObject.put("description", description);

        JSONArray jsonArray = new JSONArray();
        // protocols must be non-null here, which fails for an object from the short constructor
        // until setProtocols is called.
        for (TPAssessmentProtocol protocol : protocols) {
            jsonArray.put(protocol.convertToJSON());
        }
        assessmentObject.put("protocols", jsonArray);

        return assessmentObject;
    }
}
