/*
 * Asks the API to add a video by URL. After sendRequest, onResponse parses the JSON reply on the
 * worker thread and stores what isSuccess and getError_msg return.
 */
package de.torbetec.threesixtystv.Request;

import org.json.JSONObject;

public class UploadVideo extends Request {

    public final static String ERROR_INTERNAL = "internal";
    public final static String ERROR_INVALID_REQUEST = "invalid_request";
    public final static String ERROR_INVALID_URL = "invalid_url";
    public final static String ERROR_ALREADY_ADDED = "already_added";

    private String error_msg;
    private boolean success;
    public UploadVideo(String videoUrl) {
        super();

        parameters.put("action", "upload_video");
        parameters.put("videosUrl", videoUrl);
    }

    @Override
    public void onResponse(String response) {
        super.onResponse(response);

        try {
            // A null response, unparseable JSON or a missing "success" key all throw here and end
            // as success false with ERROR_INTERNAL.
            JSONObject result = new JSONObject(response);
            success = result.getBoolean("success");

            // error_msg is set only when "error" is present; otherwise it keeps its previous
            // value, which starts as null.
            if (result.has("error") && (result.getString("error") != null)) {
                error_msg = result.getString("error");
            }

        } catch(Exception e) {
            e.printStackTrace();
            success = false;
            error_msg = ERROR_INTERNAL;
        }
    }


    public boolean isSuccess() {
        return success;
    }

    public String getError_msg() {
        return error_msg;
    }
}
