package com.midarex;

import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

/**
 * Defines the interface for classes implementing an HTTP request data object.
 * 
 */
interface PendingRequest {

    /**
     * Gets the target URL.
     * 
     * @return the target URL
     */
    public String getUrl();

    /**
     * Gets the request parameters.
     * 
     * @return the request parameters
     */
    public List<NameValuePair> getParams();

    /**
     * Gets the request timestamp.
     * 
     * @return the request timestamp
     */
    public long getCreatedAt();

    /**
     * Sets whether this request was already sent or not.
     * 
     * @param sent
     *            true if already sent, false otherwise
     */
    public void setSent(boolean sent);

    /**
     * Defines whether this request is a duplicate of the specified request or
     * not.
     * 
     * @param other
     *            other request
     * @return true if duplicate, false otherwise
     */
    public boolean isDuplicateOf(PendingRequest other);

    /**
     * Adds all the instances of this request object to the specified collection.
     * 
     * @param requests
     *            collection
     */
    public boolean addAllTo(List<PendingRequest> requests);

    /**
     * Sets the data for this request according to the json data.
     * 
     * @param json
     *            json data
     */
    public void setJson(JSONObject json);

    /**
     * Gets a JSON representation of this request.
     * 
     * @return the json object
     */
    public JSONObject toJson();

    /**
     * Defines whether this request is expired or not.
     * 
     * @return true if expired, false otherwise
     */
    public boolean isExpired();

    /**
     * Get the request duration
     * 
     * @return Duration in milliseconds
     */
    public long getDuration();

    /**
     * Get the key of this request
     * 
     * @return the key
     */
    public String getKey();
}
