/*
 * Models an assessment template: a name, a description, an owner, a flag for client use and an
 * ordered list of TPAssessmentProtocol entries. The JSON constructor builds each protocol from the
 * protocols array in array order through the protocol's own JSON constructor. Equality, hashing
 * and ordering rest on the objectId and ownerId pair, not on the protocols.
 */
package us.jalrinor.library.model;

import java.text.ParseException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import us.jalrinor.library.utility.TPUtility;

public class TPAssessmentTemplate implements Comparable<TPAssessmentTemplate> {
	private int objectId;
	private int ownerId;
	private String name;
	private String description;
	private boolean clientsCanDo;
	private ArrayList<TPAssessmentProtocol> protocols;

	/**
	 * Keeps a reference to the caller's list, so later changes to that list show up in the
	 * template.
	 */
	public TPAssessmentTemplate(int objectId, int ownerId, String name, String description, boolean clientsCanDo, ArrayList<TPAssessmentProtocol> protocols){
		this.objectId = objectId;
		this.ownerId = ownerId;
		this.name = name;
		this.description = description;
		this.clientsCanDo = clientsCanDo;
		this.protocols = protocols;
	}

	/**
	 * template_name, template_description, clients_can_do and protocols are required; a single
	 * protocol object that fails to parse throws JSONException and no template is built.
	 */
	public TPAssessmentTemplate(JSONObject jsonObject) throws JSONException, ParseException {
		this.objectId = TPUtility.checkJSONObjectForNull(jsonObject, "id") ? -1 : jsonObject.getInt("id");
		this.ownerId = TPUtility.checkJSONObjectForNull(jsonObject, "owner_id") ? 0 : jsonObject.getInt("owner_id");
		this.name = jsonObject.getString("template_name").trim();
		this.description = jsonObject.getString("template_description").trim();
		this.clientsCanDo = jsonObject.getBoolean("clients_can_do");
		this.protocols = new ArrayList<>();

        JSONArray array = jsonObject.getJSONArray("protocols");
        for (int i = 0; i < array.length(); i++){
            JSONObject obj = array.getJSONObject(i);

            TPAssessmentProtocol protocol = new TPAssessmentProtocol(obj);
            protocols.add(protocol);
        }

	}

	/**
	 * Returns the internal list itself, so callers that add or remove entries change this
	 * template.
	 */
	public ArrayList<TPAssessmentProtocol> getProtocols() {
		return protocols;
	}

	public String getName() {
		return name;
	}

	public int getObjectId() {
		return objectId;
	}

	public String getDescription() {
		return description;
	}

	public int getOwnerId() {
		return ownerId;
	}

	public boolean isClientsCanDo() {
		return clientsCanDo;
	}

	/**
	 * Two templates with the same objectId and ownerId are equal even when their names or
	 * protocols differ, consistent with hashCode and compareTo.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof TPAssessmentTemplate) {
			TPAssessmentTemplate o = (TPAssessmentTemplate) obj;
			return this.objectId == o.objectId && this.ownerId == o.ownerId;
		}

		return false;
	}

	@Override
	public int hashCode() {
		return 31 * objectId + ownerId;
	}

	@Override
	public int compareTo(TPAssessmentTemplate tpAssessmentTemplate) {
		// Orders by objectId, then ownerId; returns 0 when equal.
		int result = Integer.compare(this.objectId, tpAssessmentTemplate.objectId);
		return result != 0 ? result : Integer.compare(this.ownerId, tpAssessmentTemplate.ownerId);
	}
}
