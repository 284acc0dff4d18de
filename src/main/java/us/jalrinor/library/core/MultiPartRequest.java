package us.jalrinor.library.core;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

import us.jalrinor.library.utility.ModelJsonConstants;
import us.jalrinor.library.utility.TPConstants;

/**
 * Volley request that sends one file as a multipart/form-data body, in the form field "photo",
 * and parses the reply as a JSON object.
 */
class MultiPartRequest extends Request<JSONObject> {
    private static final String LINE_END = "\r\n";
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final String boundary = "----ExerGuide" + System.currentTimeMillis();
    private final File file;
    private final Response.Listener<JSONObject> listener;

    /**
     * @param method        Volley method, such as Request.Method.PUT
     * @param url           the upload URL
     * @param file          the file to send
     * @param listener      gets the JSON reply
     * @param errorListener gets the error
     */
    protected MultiPartRequest(int method, String url, File file, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.file = file;
        this.listener = listener;
    }

    @Override
    public String getBodyContentType() {
        return TPConstants.KEY_MULTIPART_FORMDATA + "; boundary=" + boundary;
    }

    /**
     * One part named "photo" holding the file's bytes, then the closing boundary.
     */
    @Override
    public byte[] getBody() throws AuthFailureError {
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            String header = "--" + boundary + LINE_END
                    + "Content-Disposition: form-data; name=\"" + ModelJsonConstants.kPHOTO_URL + "\"; filename=\"" + file.getName() + "\"" + LINE_END
                    + "Content-Type: application/octet-stream" + LINE_END + LINE_END;
            body.write(header.getBytes(UTF_8));
            body.write(FileUtils.readFileToByteArray(file));
            body.write((LINE_END + "--" + boundary + "--" + LINE_END).getBytes(UTF_8));
            return body.toByteArray();
        } catch (IOException exception) {
            throw new AuthFailureError("Unable to read the file " + file, exception);
        }
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
        } catch (IOException | JSONException exception) {
            return Response.error(new ParseError(exception));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        listener.onResponse(response);
    }
}
