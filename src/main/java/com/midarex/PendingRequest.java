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
     * Defines whether this request can be sent now.
     * 
     * @param requests
     *            the queued requests
     * @return true if ready to send, false otherwise
     */
    public boolean isReadyToSend(List<PendingRequest> requests);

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
     * Defines whether this request still waits to be completed or not.
     * 
     * @return true if pending, false otherwise
     */
    public boolean isPending();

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
