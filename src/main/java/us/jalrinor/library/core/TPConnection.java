/*
 * Builds the network requests that talk to the training backend, using Volley for most calls and a
 * plain HttpURLConnection for GIF downloads. Each builder picks an EndPoints constant and turns it
 * into a URL with buildUrl, filling any %d or %s slot with String.format. It then adds a body, a
 * retry policy and an anonymous subclass whose getHeaders picks headers by endpoint. Authorized
 * headers all read the one userToken field, so setUserToken must run before those requests are
 * sent. Builders only return the request, and a null return means the failure has already gone to
 * the callback.
 */
package us.jalrinor.library.core;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import us.jalrinor.library.core.fetch.delegate.ITPConnectionFetchGifImage;
import us.jalrinor.library.core.fetch.delegate.ITPConnectionPostFavourite;
import us.jalrinor.library.model.TPAbstractExercise;
import us.jalrinor.library.model.TPClient;
import us.jalrinor.library.model.TPCompletedAssessment;
import us.jalrinor.library.model.TPCompletedWorkout;
import us.jalrinor.library.model.TPExerciseMap;
import us.jalrinor.library.model.TPUserInfo;
import us.jalrinor.library.model.TPUserSettings;
import us.jalrinor.library.utility.TPConstants;
import us.jalrinor.library.utility.TPEnums.TPErrors;
import us.jalrinor.library.utility.TPUtility;

/**
 * Package-private, so only classes in us.jalrinor.library.core can use it. Each instance keeps its
 * own userToken, so authorized requests must be built by the instance whose token was set.
 */
class TPConnection {

    /**
     * Milliseconds: 60 * 1000 = 60000. Most builders pair it with zero retries, giving one attempt
     * that can wait up to a minute.
     */
    private final int DEFAULT_TIMEOUT = 60 * 1000;

    /**
     * Written after the "token " prefix in Authorization headers. It stays empty until
     * setUserToken stores a non-blank value, and a blank argument there keeps whatever value was
     * held before.
     */
    private String userToken = "";

    /**
     * Sets nothing, so a new instance starts with an empty userToken.
     */
    protected TPConnection() {

    }

    /**
     * Builds, but does not queue, a Volley image download for an exercise picture. The target's v1
     * template needs one %s for the image name, so mobileImage with a name of squat gives the
     * server host plus "/img/exercises/mobile_jpgs/squat.jpg". A template holding %d would make
     * String.format throw IllegalFormatConversionException, and this method has no try block to
     * catch it. A non-null fileCreation becomes an If-Modified-Since header, which lets the server
     * answer 304 for a file that has not changed.
     */
    protected ImageRequest fetchJpegImage(final EndPoints target, final TPAbstractExercise exercise, final Date fileCreation, final ITPConnectionFetchJpegImage callback) {
        String url = String.format(target.buildUrl(false), exercise.getImageName());

        // Zero for both bounds tells Volley's ImageRequest to decode the bitmap at full size
        // without scaling it down.
        int maxWidth = 0;
        int maxHeight = 0;

        ImageRequest imageReq = new ImageRequest(url, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap bitmap) {

                // A null bitmap is reported as TPErrors.nullData, so getResult only receives a
                // decoded bitmap.
                if (bitmap == null) {
                    callback.errorOccurred(TPErrors.nullData);
                } else {

                    callback.getResult(bitmap);

                }

            }
        }, maxWidth, maxHeight, ImageView.ScaleType.CENTER, null,
                new Response.ErrorListener() {
                    // Maps HTTP failures onto library errors. A 304 means the copy dated
                    // fileCreation is still current, 403 and 404 both mean the file is absent, and
                    // any other status passes the raw VolleyError through. A timeout or a dropped
                    // connection has no networkResponse, so that branch logs emptyNetworkResponse
                    // and reports TPErrors.unknown.
                    public void onErrorResponse(VolleyError error) {

                        if (error.networkResponse != null) {

                            switch (error.networkResponse.statusCode) {
                                case HttpURLConnection.HTTP_NOT_MODIFIED:
                                    callback.errorOccurred(TPErrors.noFileChangeSinceLastFetch);
                                    break;
                                case HttpURLConnection.HTTP_FORBIDDEN:
                                case HttpURLConnection.HTTP_NOT_FOUND:
                                    callback.errorOccurred(TPErrors.noFileFound);
                                    break;
                                default:
                                    callback.errorOccurred(error);
                                    break;
                            }

                        } else {
                            String message = TPErrors.emptyNetworkResponse.toString();
                            TPUtility.logErrorInCrashlytics("Bad app", message);

                            TPErrors err = TPErrors.unknown;
                            callback.errorOccurred(err);
                        }

                    }
                }) {

            @Override
            public Map<String, String> getHeaders() {
                // Uses the two-argument getHeaders, which adds If-Modified-Since only for the five
                // image endpoints. Any other target is sent with an empty header map.
                return TPConnection.this.getHeaders(target, fileCreation);
            }

            @Override
            protected Response parseNetworkResponse(NetworkResponse response) {

                // Volley can pass a 304 to parsing as an ordinary response, with an empty or
                // cached body. Returning an error here sends it to the error listener above, where
                // the status becomes noFileChangeSinceLastFetch instead of a bitmap decode.
                if (response.statusCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                    return Response.error(new VolleyError(response));
                } else {
                    return super.parseNetworkResponse(response);
                }

            }
        };

        // One attempt with a 60 s timeout and no retry, so a slow image fails after about a minute
        // instead of being requested twice.
        imageReq.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        return imageReq;
    }

    /**
     * Follows the same flow as fetchJpegImage, but the %s slot holds the client's photo name. With
     * clientAvatar the template is TPConstants.CUSTOM_IMAGE_URL + "/%s.jpg", so a photo name of p7
     * gives that base followed by "/p7.jpg". The null-bitmap, status-mapping and 304 handling
     * match fetchJpegImage step for step.
     */
    protected ImageRequest fetchClientAvatarImage(final EndPoints target, final TPClient client, final Date fileCreation, final ITPConnectionFetchJpegImage callback) {
        String url = String.format(target.buildUrl(false), client.getUserPhoto());

        int maxWidth = 0;
        int maxHeight = 0;

        ImageRequest imageReq = new ImageRequest(url, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap bitmap) {

                if (bitmap == null) {
                    callback.errorOccurred(TPErrors.nullData);
                } else {

                    callback.getResult(bitmap);

                }

            }
        }, maxWidth, maxHeight, ImageView.ScaleType.CENTER, null,
                new Response.ErrorListener() {
                    // Same mapping as in fetchJpegImage: 304 becomes noFileChangeSinceLastFetch,
                    // 403 or 404 becomes noFileFound, and a missing networkResponse becomes a
                    // logged TPErrors.unknown.
                    public void onErrorResponse(VolleyError error) {

                        if (error.networkResponse != null) {

                            switch (error.networkResponse.statusCode) {
                                case HttpURLConnection.HTTP_NOT_MODIFIED:
                                    callback.errorOccurred(TPErrors.noFileChangeSinceLastFetch);
                                    break;
                                case HttpURLConnection.HTTP_FORBIDDEN:
                                case HttpURLConnection.HTTP_NOT_FOUND:
                                    callback.errorOccurred(TPErrors.noFileFound);
                                    break;
                                default:
                                    callback.errorOccurred(error);
                                    break;
                            }

                        } else {
                            String message = TPErrors.emptyNetworkResponse.toString();
                            TPUtility.logErrorInCrashlytics("Bad app", message);

                            TPErrors err = TPErrors.unknown;
                            callback.errorOccurred(err);
                        }

                    }
                }) {

            @Override
            public Map<String, String> getHeaders() {
                return TPConnection.this.getHeaders(target, fileCreation);
            }

            @Override
            protected Response parseNetworkResponse(NetworkResponse response) {

                // Turns a 304 into an error for the same reason as in fetchJpegImage, so the
                // listener above can read the status code.
                if (response.statusCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                    return Response.error(new VolleyError(response));
                } else {
                    return super.parseNetworkResponse(response);
                }

            }
        };

        // Uses Volley's default policy rather than the 60 s one in fetchJpegImage. That is a 2500
        // ms first timeout and one retry with multiplier 1, so the second attempt waits up to 5000
        // ms.
        imageReq.setRetryPolicy(new DefaultRetryPolicy());

        return imageReq;
    }

    /**
     * Builds a POST to v2 add_favorite with the body {"exercises": array, "deviceID": ...,
     * "companyID": companyID}. The device ID is read through TPFetchController.shared(), so that
     * controller must already hold a context. The outcome goes to success or failure on the
     * callback, not to getResult.
     */
    protected JsonObjectRequest addFavoriteExerciseToServer(final int companyID, JSONArray array, final ITPConnectionPostFavourite callback) {

        try {

            JSONObject obj = new JSONObject();

            obj.put("exercises", array);

            // An exception from reading the device ID or building the body is caught below. It is
            // passed to callback.failure as its message, and the method returns null.
            String deviceID = TPUtility.getDeviceID(TPFetchController.shared().getContext().getContentResolver());

            obj.put("deviceID", deviceID);
            obj.put("companyID", companyID);

            final EndPoints target = EndPoints.addFavourite;
            String url = target.buildUrl(true);

            JsonObjectRequest jsonObjRequest = new JsonObjectRequest(Request.Method.POST, url, obj, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    // success() takes no arguments, so the server's reply object is not passed on.
                    callback.success();

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    // Only the error's message string reaches the caller; the status code and body
                    // are not passed on.
                    callback.failure(error.getMessage());

                }
            }) {

                @Override
                public Map<String, String> getHeaders() {

                    // addFavourite is in the first getHeaders group, which sends Content-Type and
                    // Accept but no Authorization header.
                    return TPConnection.this.getHeaders(target);

                }

            };

            // Default Volley policy: a 2500 ms timeout and one retry.
            jsonObjRequest.setRetryPolicy(new DefaultRetryPolicy());

            return jsonObjRequest;

        } catch (Exception e) {

            String message = e.getMessage();
            // failure runs synchronously, before this method returns null, so the caller must
            // check for null before adding the request to a queue.
            callback.failure(message);

        }

        return null;
    }

    /**
     * Builds a POST to v2 request_workout carrying the company ID, device ID, names, both emails
     * and the requested exercise IDs under "requests". A reply counts as success only when it
     * holds a client_id key; any other JSON object becomes TPErrors.nullData.
     */
    protected JsonObjectRequest sendRequestWorkout(final int companyID, final TPUserInfo info, final JSONArray requestedExerciseIds, final ITPConnection callback) {

        try {

            JSONObject obj = new JSONObject();

            String deviceID = TPUtility.getDeviceID(TPFetchController.shared().getContext().getContentResolver());

            obj.put("companyID", companyID);
            obj.put("deviceID", deviceID);
            obj.put("first_name", info.getFirstName());

            // An empty last name is left out of the body. A null one makes isEmpty throw, and the
            // catch below reports that exception's message through errorOccurred.
            if (!info.getLastName().isEmpty()) {
                obj.put("last_name", info.getLastName());
            }

            obj.put("email", info.getEmail());
            obj.put("trainer_email", info.getTrainerEmail());
            obj.put("requests", requestedExerciseIds);

            final EndPoints target = EndPoints.requestWorkout;
            String url = target.buildUrl(true);

            JsonObjectRequest jsonObjRequest = new JsonObjectRequest(Request.Method.POST, url, obj, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    if (response.has("client_id")) {

                        // The key check is the only validation, and the whole response object, not
                        // just client_id, is passed on.
                        callback.getResult(response);

                    } else {

                        callback.errorOccurred(TPErrors.nullData);

                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    callback.errorOccurred(error);

                }
            }) {

                @Override
                public Map<String, String> getHeaders() {

                    return TPConnection.this.getHeaders(target);

                }

            };

            jsonObjRequest.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            return jsonObjRequest;

        } catch (Exception e) {

            String error = e.getMessage();
            // Reports the bare message string, where most builders here wrap the exception in
            // TPErrors.unknown.
            callback.errorOccurred(error);

        }

        return null;
    }

    /**
     * Downloads a GIF synchronously with HttpURLConnection instead of Volley, so it blocks the
     * calling thread and, on Android, cannot run on the main thread. The URL is built as in
     * fetchJpegImage, from a v1 template with one %s for the image name. When fileCreation is set
     * it becomes an If-Modified-Since header. Every outcome reaches the callback before the method
     * returns.
     */
    protected void fetchGifMedia(final EndPoints target, final TPAbstractExercise exercise, final Date fileCreation, final ITPConnectionFetchGifImage callback) {

        // Declared outside the try so the catch can release it. It stays null if building the URL
        // or opening the connection fails, and releaseConnection accepts null.
        HttpURLConnection connection = null;

        try {

            URL url = new URL(String.format(target.buildUrl(false), exercise.getImageName()));
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");

            if (fileCreation != null) {
                connection.setRequestProperty("If-Modified-Since", TPUtility.defaultWebDateFormatter().format(fileCreation));
            }

            connection.connect();

            int responseCode = connection.getResponseCode();

            // The status handling matches the Volley image requests. A 200 hands over the stream,
            // 304 means the stored file is current, 403 and 404 mean there is no file, and
            // anything else is TPErrors.unknown.
            switch (responseCode) {
                case 200:

                    // On success the connection is not released; the open stream goes to the
                    // callback, which is left to read and close it.
                    InputStream in = connection.getInputStream();

                    if (in != null) {
                        callback.getResult(in);
                    } else {
                        // Releasing before reporting means the callback never receives a live
                        // connection on this path.
                        releaseConnection(connection);
                        TPErrors error = TPErrors.nullData;
                        callback.errorOccurred(error);
                    }

                    break;

                case 304:

                    TPErrors err = TPErrors.noFileChangeSinceLastFetch;
                    callback.errorOccurred(err);
                    break;

                case 404:
                case 403:

                    err = TPErrors.noFileFound;
                    callback.errorOccurred(err);

                    break;

                default:

                    err = TPErrors.unknown;
                    callback.errorOccurred(err);

                    break;

            }

            // Only non-200 responses are released here. For 200 the stream must stay readable by
            // the callback, and the null-stream case was already released above.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                releaseConnection(connection);
            }

        } catch (Exception e) {

            // The try also covers the callback calls, so an exception thrown inside
            // callback.getResult also lands here, which closes the connection and calls
            // errorOccurred.
            releaseConnection(connection);
            callback.errorOccurred(e);

        }

    }

    /**
     * Closes the error stream if the server produced one, then disconnects. An exception while
     * closing is swallowed so that disconnect still runs. A null connection, left by an early
     * failure in fetchGifMedia, makes this a no-op.
     */
    private void releaseConnection(HttpURLConnection connection) {

        if (connection == null) {
            return;
        }

        try {
            // getErrorStream returns null when the response was not an error or nothing was
            // received, hence the check before closing.
            InputStream errorStream = connection.getErrorStream();
            if (errorStream != null) {
                errorStream.close();
            }
        } catch (Exception ignored) {
        }

        connection.disconnect();

    }

    /**
     * Builds a POST to v2 user_login/ with the username and password as a JSON body. login is in
     * the header group without a token, so it works before setUserToken has been called. The
     * parsed JSON reply goes to getResult unchanged.
     */
    protected JsonObjectRequest login(String userName, final String password, final ITPConnection callback) {

        try {

            JSONObject jsonBody = new JSONObject();

            jsonBody.put("username", userName);
            jsonBody.put("password", password);

            final EndPoints target = EndPoints.login;
            String url = target.buildUrl(true);

            JsonObjectRequest jsonObjRequest = new JsonObjectRequest(Request.Method.POST, url, jsonBody, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {

                    if (response == null) {
                        callback.errorOccurred(TPErrors.nullData);

                    } else {
                        callback.getResult(response);
                    }

                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {

                    callback.errorOccurred(error);

                }

            }) {

                @Override
                public Map<String, String> getHeaders() {

                    return TPConnection.this.getHeaders(target);

                }

            };

            // One attempt with a 60 s timeout, so a login is never sent twice by the retry policy.
            jsonObjRequest.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            return jsonObjRequest;

        } catch (Exception e) {

            // Building the body can throw JSONException. That exception is attached to
            // TPErrors.unknown and reported synchronously, and then null is returned.
            TPErrors error = TPErrors.unknown;
            error.setUnknownException(e);

            callback.errorOccurred(error);

        }

        return null;
    }

    /**
     * Builds a POST to v1 reset_password/ with {"email": email}. The reply is not parsed as JSON;
     * parseNetworkResponseString wraps the raw body as a string under "response", so a plain-text
     * or quoted reply still counts as success.
     */
    protected JsonObjectRequest forgotPassword(final String email, final ITPConnection callback) {

        try {

            JSONObject jsonBody = new JSONObject();

            jsonBody.put("email", email);

            final EndPoints target = EndPoints.resetPassword;
            String url = target.buildUrl(false);

            JsonObjectRequest jsonObjRequest = new JsonObjectRequest(Request.Method.POST, url, jsonBody, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {

                    if (response == null) {
                        callback.errorOccurred(TPErrors.nullData);

                    } else {

                        callback.getResult(response);

                    }

                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {

                    callback.errorOccurred(error);

                }

            }) {

                @Override
                protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {

                    // Replaces Volley's JSON object parsing. Without this override, a body that is
                    // not a JSON object would become a ParseError and reach the error listener.
                    return parseNetworkResponseString(response);

                }

                @Override
                public Map<String, String> getHeaders() {

                    return TPConnection.this.getHeaders(target);

                }

            };

            jsonObjRequest.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            return jsonObjRequest;

        } catch (Exception e) {

            TPErrors error = TPErrors.unknown;
            error.setUnknownException(e);

            callback.errorOccurred(error);

        }

        return null;
    }

    /**
     * Builds an authorized GET on the v1 trainer_profile template, so trainerID 15 gives the host
     * plus "/api/v1/trainer_profile/15/". There is no try block, so this method never returns
     * null.
     */
    protected JsonObjectRequest fetchTrainerProfile(final int trainerID, final ITPConnection callback) {

        final EndPoints target = EndPoints.trainerProfile;
        String url = String.format(target.buildUrl(false), trainerID);

        JsonObjectRequest jsonObjRequest = new JsonObjectRequest (Request.Method.GET, url, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                // A null reply becomes TPErrors.nullData; any JSON object, including an empty one,
                // goes to getResult.
                if (response == null) {
                    callback.errorOccurred(TPErrors.nullData);

                } else {
                    callback.getResult(response);
                }

            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                callback.errorOccurred(error);

            }

        }) {

            @Override
            public Map<String, String> getHeaders() {

                return TPConnection.this.getHeaders(target);

            }

        };

        jsonObjRequest.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        return jsonObjRequest;
    }

    /**
     * Builds a PUT to v2 create_trainer/ with the username, password, names, email and the
     * is_independent flag. signUpTrainer is in the header group without a token. The reply is
     * wrapped by parseNetworkResponseString, so getResult receives {"response": body} rather than
     * the server's own object.
     */
    protected JsonObjectRequest signUpAsTrainerWith(final String userName, final String password, final String email, final String firstName, final String lastName, final Boolean isIndependent, final ITPConnection callback) {

        try {

            JSONObject jsonBody = new JSONObject();

            final EndPoints target = EndPoints.signUpTrainer;
            String url = target.buildUrl(true);

            jsonBody.put("username", userName);
            jsonBody.put("password", password);
            jsonBody.put("first_name", firstName);
            jsonBody.put("last_name", lastName);
            jsonBody.put("email", email);
            // isIndependent is a boxed Boolean, so put(String, Object) is the overload chosen. For
            // org.json a null value removes the key, so a null flag leaves is_independent out of
            // the body.
            jsonBody.put("is_independent", isIndependent);


            JsonObjectRequest jsonObjRequest = new JsonObjectRequest (Request.Method.PUT, url, jsonBody, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {

                    if (response == null) {
                        callback.errorOccurred(TPErrors.nullData);

                    } else {
                        callback.getResult(response);
                    }

                }

            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {

                    callback.errorOccurred(error);

                }

            }) {

                @Override
                protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {

                    return parseNetworkResponseString(response);

                }

                @Override
                public Map<String, String> getHeaders() {

                    return TPConnection.this.getHeaders(target);

                }

            };

            jsonObjRequest.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            return jsonObjRequest;

        } catch (Exception e) {

            TPErrors error = TPErrors.unknown;
            error.setUnknownException(e);

            callback.errorOccurred(error);

        }

        return null;
    }

    /**
     * Builds a form POST to the URL that the target's v1 build gives, which can be a relative
     * server path or an absolute address returned early by buildUrl. StringRequest form-encodes
     * the map from getParams and sends no body when that map is null or empty. There is no
     * getHeaders override, so no token or JSON headers are sent.
     */
    protected StringRequest sendDataToForm(final EndPoints target, final Map<String, String> params, final ITPConnection callback) {

        try {

            String url = target.buildUrl(false);

            StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {

                    if (response == null) {
                        callback.errorOccurred(TPErrors.nullData);
                    } else {

                        try {
                            // The text reply is wrapped as {"response": text} because the
                            // ITPConnection callback takes a JSONObject.
                            JSONObject newObj = new JSONObject();

                            newObj.put("response", response);

                            callback.getResult(newObj);
                        } catch (Exception e) {

                            TPErrors error = TPErrors.unknown;
                            error.setUnknownException(e);

                            callback.errorOccurred(error);

                        }

                    }

                }

            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {

                    callback.errorOccurred(error);

                }
            }) {

                @Override
                protected Map<String, String> getParams() {
                    // Returns the caller's map as given, so whatever it holds when Volley builds
                    // the body is what gets encoded.
                    return params;
                }

            };

            // One 60 s attempt with no retry, so a form is not submitted twice by the retry
            // policy.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            return stringRequest;

        } catch (Exception e) {

            TPErrors error = TPErrors.unknown;
            error.setUnknownException(e);

            callback.errorOccurred(error);
        }

        return null;
    }

    /**
     * Builds a POST to v1 client_check/ with {"username": userName}. clientCheck is in the header
     * group without a token, so it can run before sign-in. The server's object goes to getResult
     * unchanged, and reading it is left to the callback.
     */
    protected JsonObjectRequest checkClientExistence(String userName, final ITPConnection callback) {

        try {

            final EndPoints target = EndPoints.clientCheck;
            String url = target.buildUrl(false);

            JSONObject jsonBody = new JSONObject();

            jsonBody.put("username", userName);

            JsonObjectRequest jsonObjRequest = new JsonObjectRequest(Request.Method.POST, url, jsonBody, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {

                    if (response == null) {
                        callback.errorOccurred(TPErrors.nullData);

                    } else {

                        callback.getResult(response);

                    }

                }

            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {

                    callback.errorOccurred(error);

                }

            }) {

                @Override
                public Map<String, String> getHeaders() {

                    return TPConnection.this.getHeaders(target);

                }

            };

            jsonObjRequest.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            return jsonObjRequest;

        } catch (Exception e) {

            TPErrors error = TPErrors.unknown;
            error.setUnknownException(e);

            callback.errorOccurred(error);

        }

        return null;
    }

    /**
     * Builds an authorized GET for v2 clients/ that expects a JSON array. A reply of [] is
     * reported as TPErrors.nullData, so an empty list reaches errorOccurred rather than getResult.
     */
    protected JsonArrayRequest getClientList(final ITPConnectionList callback) {

        final EndPoints target = EndPoints.clients;
        String url = target.buildUrl(true);

        // The timeout starts at 25 s, and two retries with multiplier 1 double it each time. The
        // three attempts therefore wait up to 25000, 50000 and 100000 ms.
        int timeout = 25000;

        JsonArrayRequest inputRequest = new JsonArrayRequest(Request.Method.GET, url, new Response.Listener<JSONArray>() {


            @Override
            public void onResponse(JSONArray response) {

                if (response.length() == 0) {
                    callback.errorOccurred(TPErrors.nullData);

                } else {
                    callback.getResult(response);
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                callback.errorOccurred(error);
            }

        }) {

            @Override
            public Map<String, String> getHeaders() {

                return TPConnection.this.getHeaders(target);

            }

        };

        inputRequest.setRetryPolicy(new DefaultRetryPolicy(timeout, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        return inputRequest;
    }

    /**
     * Authorized GET for v2 custom_exercises expecting an object; a reply of {} becomes
     * TPErrors.nullData.
     */
    protected JsonObjectRequest fetchCustomExercises(final ITPConnection callback) {

        final EndPoints target = EndPoints.customExercise;
        String url = target.buildUrl(true);

        JsonObjectRequest inputRequest = new JsonObjectRequest(Request.Method.GET, url, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                if (response.length() == 0) {

                    callback.errorOccurred(TPErrors.nullData);
                } else {
                    callback.getResult(response);
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                callback.errorOccurred(error);
            }

        }) {

            @Override
            public Map<String, String> getHeaders() {

                return TPConnection.this.getHeaders(target);

            }

        };

        inputRequest.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        return inputRequest;
    }

    /**
     * Authorized GET for v2 exercise_detail with the ID in the query, so exerciseID 42 gives the
     * host plus "/api/v2/exercise_detail?pk=42". An empty object in reply is reported as
     * TPErrors.nullData.
     */
    protected JsonObjectRequest fetchExerciseDetail(final int exerciseID, final ITPConnection callback) {


        final EndPoints target = EndPoints.exerciseDetail;
        String url = String.format(target.buildUrl(true), exerciseID);


        JsonObjectRequest inputRequest = new JsonObjectRequest(Request.Method.GET, url, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                if (response.length() == 0) {

                    callback.errorOccurred(TPErrors.nullData);
                } else {

                    callback.getResult(response);
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                callback.errorOccurred(error);
            }

        }) {

            @Override
            public Map<String, String> getHeaders() {

                return TPConnection.this.getHeaders(target);

            }

        };

        inputRequest.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        return inputRequest;
    }

    /**
     * Authorized GET on the v2 client_program?client_id=%d template. The listener checks nothing,
     * so an empty object also reaches getResult.
     */
    protected JsonObjectRequest fetchClientProgram(final int clientID, final ITPConnection callback) {


        final EndPoints target = EndPoints.clientProgram;
        String url = String.format(target.buildUrl(true), clientID);


        JsonObjectRequest inputRequest = new JsonObjectRequest(Request.Method.GET, url, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                callback.getResult(response);

            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                callback.errorOccurred(error);

            }

        }) {

            @Override
            public Map<String, String> getHeaders() {

                return TPConnection.this.getHeaders(target);

            }

        };

        inputRequest.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        return inputRequest;
    }

    /**
     * Authorized GET on the v1 completed_client_workouts template. That template already carries
     * ?client_id=%d, so the optional prev parameter is joined with &. The array reply, empty or
     * not, goes straight to getResult.
     */
    protected JsonArrayRequest fetchPastResult(final int clientID, final int uniqueID, final ITPConnectionList callBack) {


        final EndPoints target = EndPoints.pastResult;
        String url = String.format(target.buildUrl(false), clientID);

        // With clientID 12 and uniqueID 345 the URL ends
        // "completed_client_workouts?client_id=12&prev=345"; a uniqueID of 0 or below leaves prev
        // out.
        if (uniqueID > 0) {

            url = url + "&prev=" + uniqueID;
        }

        JsonArrayRequest inputRequest = new JsonArrayRequest(Request.Method.GET, url, new Response.Listener<JSONArray>() {

            @Override
            public void onResponse(JSONArray response) {
                callBack.getResult(response);
            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                callBack.errorOccurred(error);
            }

        }) {

            @Override
            public Map<String, String> getHeaders() {

                return TPConnection.this.getHeaders(target);

            }

        };

        inputRequest.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        return inputRequest;
    }

    /**
     * Authorized POST to v1 complete_workout/ whose body comes from workout.convertToJSON(). Any
     * exception from that conversion is caught, reported as TPErrors.unknown, and the method
     * returns null. completeworkout is in the header group that sends Content-Type, Accept and
     * Authorization.
     */
    protected JsonObjectRequest saveWorkout(final TPCompletedWorkout workout, final ITPConnection callback) {

        try {

            final EndPoints target = EndPoints.completeworkout;
            String url = target.buildUrl(false);

            JSONObject jsonBody = workout.convertToJSON();

            JsonObjectRequest jsonObjRequest = new JsonObjectRequest(Request.Method.POST, url, jsonBody, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {

                    if (response == null) {
                        callback.errorOccurred(TPErrors.nullData);
                    } else {
                        callback.getResult(response);
                    }

                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {

                    callback.errorOccurred(error);
                }

            }) {

                @Override
                public Map<String, String> getHeaders() {

                    return TPConnection.this.getHeaders(target);

                }

            };

            jsonObjRequest.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            return jsonObjRequest;

        } catch (Exception e) {

            TPErrors error = TPErrors.unknown;
            error.setUnknownException(e);

            callback.errorOccurred(error);

        }

        return null;
    }

    /**
     * Authorized GET on the trainerProfile template built with the v2 prefix, so trainerID 15
     * gives "/api/v2/trainer_profile/15/" after the host. fetchTrainerProfile builds the same
     * constant with the v1 prefix.
     */
    protected JsonObjectRequest fetchAppTraining(final int trainerID, final ITPConnection callback) {

        final EndPoints target = EndPoints.trainerProfile;
        String url = String.format(target.buildUrl(true), trainerID);

        JsonObjectRequest jsonObjRequest = new JsonObjectRequest(Request.Method.GET, url, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                if (response == null) {
                    callback.errorOccurred(TPErrors.nullData);
                } else {
                    callback.getResult(response);
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                callback.errorOccurred(error);
            }

        }) {

            @Override
            public Map<String, String> getHeaders() {

                return TPConnection.this.getHeaders(target);

            }

        };

        jsonObjRequest.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        return jsonObjRequest;

    }

    /**
     * Authorized POST to v2 invite_client/ with {"email": email, "first_name": name}. The URL is
     * built before the try, so the catch covers only body building and request setup. An empty
     * object in reply becomes TPErrors.nullData.
     */
    protected JsonObjectRequest inviteClientWith(final String name, final String email, final ITPConnection callback) {

        final EndPoints target = EndPoints.inviteClient;
        String url = target.buildUrl(true);

        try {

            JSONObject jsonBody = new JSONObject();

            jsonBody.put("email", email);
            jsonBody.put("first_name", name);

            JsonObjectRequest jsonObjRequest = new JsonObjectRequest(Request.Method.POST, url, jsonBody, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {

                    if (response.length() == 0) {

                        callback.errorOccurred(TPErrors.nullData);
                    } else {

                        callback.getResult(response);
                    }


                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {

                    callback.errorOccurred(error);

                }

            }) {

                @Override
                public Map<String, String> getHeaders() {

                    return TPConnection.this.getHeaders(target);

                }

            };

            jsonObjRequest.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            return jsonObjRequest;

        } catch (Exception e) {

            TPErrors error = TPErrors.unknown;
            error.setUnknownException(e);

            callback.errorOccurred(error);

        }

        return null;
    }

    /**
     * Authorized GET for v2 completed_assessments?client_id=%d returning an array. An empty array
     * is passed to getResult rather than treated as an error.
     */
    protected JsonArrayRequest fetchCompletedAssessment(final int clientID, final ITPConnectionList callBack) {


        final EndPoints target = EndPoints.listCompletedAssessments;
        String url = String.format(target.buildUrl(true), clientID);

        JsonArrayRequest inputRequest = new JsonArrayRequest(Request.Method.GET, url, new Response.Listener<JSONArray>() {

            @Override
            public void onResponse(JSONArray response) {

                callBack.getResult(response);

            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                callBack.errorOccurred(error);

            }

        }) {

            @Override
            public Map<String, String> getHeaders() {

                return TPConnection.this.getHeaders(target);

            }

        };

        // 10 s timeout with no retry, shorter than the 60 s most builders here use.
        inputRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        return inputRequest;
    }

    /**
     * Authorized GET returning an owner's assessment templates as an array; [] is reported as
     * TPErrors.nullData.
     */
    protected JsonArrayRequest fetchAssessmentTemplate(final int ownerId, final ITPConnectionList callBack) {


        final EndPoints target = EndPoints.listAssessmentTemplates;
        // ownerId fills owner_id in the v1 template.
        String url = String.format(target.buildUrl(false), ownerId);

        JsonArrayRequest inputRequest = new JsonArrayRequest(Request.Method.GET, url, new Response.Listener<JSONArray>() {

            @Override
            public void onResponse(JSONArray response) {

                if (response.length() == 0) {

                    callBack.errorOccurred(TPErrors.nullData);

                } else {

                    callBack.getResult(response);

                }

            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                callBack.errorOccurred(error);

            }

        }) {

            @Override
            public Map<String, String> getHeaders() {

                return TPConnection.this.getHeaders(target);

            }

        };

        // 10 s timeout and a single attempt.
        inputRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        return inputRequest;
    }

    /**
     * Authorized GET for v2 assessment_groups/ with no parameters. [] becomes TPErrors.nullData,
     * and the request gets one 10 s attempt.
     */
    protected JsonArrayRequest fetchProtocolGroup(final ITPConnectionList callBack) {


        final EndPoints target = EndPoints.listProtocolGroups;
        String url = target.buildUrl(true);

        JsonArrayRequest inputRequest = new JsonArrayRequest(Request.Method.GET, url, new Response.Listener<JSONArray>() {

            @Override
            public void onResponse(JSONArray response) {

                if (response.length() == 0) {

                    callBack.errorOccurred(TPErrors.nullData);

                } else {

                    callBack.getResult(response);

                }

            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                callBack.errorOccurred(error);

            }

        }) {

            @Override
            public Map<String, String> getHeaders() {

                return TPConnection.this.getHeaders(target);

            }

        };

        inputRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        return inputRequest;
    }

    /**
     * Authorized GET for v2 client_profile. The template has no placeholder, so the optional query
     * is joined by string concatenation instead of String.format.
     */
    protected JsonObjectRequest fetchClientProfile(final int clientID, final ITPConnection callback) {
        final EndPoints target = EndPoints.clientProfile;
        String url;

        // Only -1 leaves the query off. Any other value, 0 and other negatives included, is
        // appended, so 7 gives "client_profile?client_id=7".
        if (clientID == -1) {
            url = target.buildUrl(true);
        } else {
            url = target.buildUrl(true) + "?client_id=" + clientID;
        }

        JsonObjectRequest jsonObjRequest = new JsonObjectRequest(Request.Method.GET, url, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                if (response.length() == 0) {

                    callback.errorOccurred(TPErrors.nullData);
                } else {

                    callback.getResult(response);

                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                callback.errorOccurred(error);
            }

        }) {

            @Override
            public Map<String, String> getHeaders() {

                return TPConnection.this.getHeaders(target);

            }

        };

        jsonObjRequest.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        return jsonObjRequest;
    }

    /**
     * Picks request headers by endpoint in four groups: JSON without a token, Accept with a token,
     * JSON with a token, and multipart with a token. The anonymous request classes call this from
     * their getHeaders, so userToken is read when Volley asks for headers, not when the request is
     * built. Endpoints that fall to default, such as listExerGuideWorkouts,
     * signUpClientHaveTrainer and the image endpoints, get an empty map.
     */
    private HashMap<String, String> getHeaders(EndPoints endPoint) {

        HashMap<String, String> headers = new HashMap<>();

        switch (endPoint) {
            case login:
            case clientCheck:
            case resetPassword:
            case signUpTrainer:
            case exercises:
            case addFavourite:
            case requestWorkout:
            case signUpLead:
                headers.put("Content-Type", "application/json");
                headers.put("Accept", "application/json");
                break;
            case logout:
            case clients:
            case pastResult:
            case clientProgram:
            case listCompletedAssessments:
            case listAssessmentTemplates:
            case listProtocolGroups:
            case clientProfile:
            case trainerProfile:
            case clientAssessment:
            case customExercise:
            case exerciseDetail:
            case latestExerciseAddition:
            case listWorkouts:
                headers.put("Accept", "application/json");
                // While userToken is still empty, this header carries only the "token " prefix.
                headers.put("Authorization", "token " + userToken);
                break;
            case inviteClient:
            case updatePassword:
            case completeworkout:
            case completeAssessment:
            case clientUpdate:
            case trainerUpdate:
            case pushNotifications:
            case newExercises:
            case newTags:
            case updateNotifications:
            case subscribeLead:
            case applyCoupon:
            case cancelLeadSubscription:
            case updateLeadSubscription:
            case latestCompletedWorkout:
                headers.put("Content-Type", "application/json");
                headers.put("Accept", "application/json");
                // Same token handling as the group above, with Content-Type added for requests
                // that send a JSON body.
                headers.put("Authorization", "token " + userToken);
                break;
            case clientUpdatePhoto:
            case trainerUpdatePhoto:
            case coupons:
                headers.put("Content-Type", "multipart/form-data");
                headers.put("Authorization", "token " + userToken);
                break;
            default:
                break;
        }

        return headers;

    }

    /**
     * Adds conditional-fetch headers only for the five image endpoints. With a null fileCreation,
     * or with any other endpoint, the map is empty and the server sends the whole file. The date
     * goes through TPUtility.defaultWebDateFormatter(), the same formatter fetchGifMedia uses, so
     * both download paths send the same format.
     */
    private HashMap<String, String> getHeaders(EndPoints endPoint, Date fileCreation) {

        HashMap<String, String> headers = new HashMap<>();

        switch (endPoint) {
            case mobileImage:
            case mobileGif:
            case clientAvatar:
            case customMobileGif:
            case customMobileImage:
                if (fileCreation != null) {
                    headers.put("If-Modified-Since", TPUtility.defaultWebDateFormatter().format(fileCreation));
                }
                break;
            default:
                break;
        }

        return headers;

    }

    /**
     * Replaces Volley's JSON parsing for replies that may not be JSON objects. The body is decoded
     * as UTF-8, every double quote is removed, and the text is stored under "response". A body
     * "\"Email sent\"" becomes {"response":"Email sent"}, and a JSON body {"ok":true} becomes
     * {"response":"{ok:true}"}. Any exception, such as one from null data, becomes a ParseError
     * for the error listener.
     */
    private Response<JSONObject> parseNetworkResponseString(NetworkResponse response) {

        try {

            String jsonString = new String(response.data, "UTF-8");

            JSONObject newObj = new JSONObject();

            // Removing quotes runs over the whole text, not just an outer pair, so quotes inside
            // the body are removed as well.
            newObj.put("response", jsonString.replace("\"", ""));

            // The cache entry is parsed from a new response that holds only the wrapped bytes and
            // none of the server's headers, so it carries no caching directives from the real
            // reply.
            final NetworkResponse newResponse = new NetworkResponse(newObj.toString().getBytes());

            return Response.success(newObj, HttpHeaderParser.parseCacheHeaders(newResponse));

        } catch (Exception e) {

            return Response.error(new ParseError(e));

        }

    }

    /**
     * Trims the token and stores it only when something is left. A blank value is logged as
     * emptyUserToken through TPUtility and the earlier token is kept, which may still be the empty
     * start value. A null argument makes trim throw NullPointerException. The new value applies to
     * every later getHeaders call, including requests already built but not yet sent.
     */
    public void setUserToken(String userToken) {

        String token = userToken.trim();

        if (!token.isEmpty()) {
            this.userToken = token;
        } else {

            String message = TPErrors.emptyUserToken.toString();
            TPUtility.logErrorInCrashlytics("Bad app", message);

        }


    }

    /**
     * Authorized POST to v2 complete_assessment with the body from
     * completedAssessment.convertToJSON(). The reply is wrapped by parseNetworkResponseString, so
     * getResult receives {"response": body}.
     */
    protected JsonObjectRequest submitAssessment(final TPCompletedAssessment completedAssessment, final ITPConnection callback) {

        try {

            final EndPoints target = EndPoints.completeAssessment;
            String url = target.buildUrl(true);

            JSONObject jsonBody = completedAssessment.convertToJSON();

            JsonObjectRequest jsonObjRequest = new JsonObjectRequest(Request.Method.POST, url, jsonBody, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {

                    if (response == null) {
                        callback.errorOccurred(TPErrors.nullData);
                    } else {
                        callback.getResult(response);
                    }

                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    callback.errorOccurred(error);

                }
            }) {

                @Override
                public Map<String, String> getHeaders() {

                    return TPConnection.this.getHeaders(target);

                }


                @Override
                protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {

                    return parseNetworkResponseString(response);

                }

            };

            jsonObjRequest.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            return jsonObjRequest;

        } catch (Exception e) {

            TPErrors error = TPErrors.unknown;
            error.setUnknownException(e);

            callback.errorOccurred(error);

        }

        return null;
    }

    protected JsonObjectRequest doLogout(final ITPConnection callback) {

        // Authorized GET to v1 user_logout/. The reply is wrapped by parseNetworkResponseString
        // and passed on unchecked. userToken is not cleared here, so it keeps its last value.
        final EndPoints target = EndPoints.logout;
        String url = target.buildUrl(false);

        JsonObjectRequest jsonObjRequest = new JsonObjectRequest(Request.Method.GET, url, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                callback.getResult(response);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                callback.errorOccurred(error);

            }
        }) {

            @Override
            public Map<String, String> getHeaders() {

                return TPConnection.this.getHeaders(target);

            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {

                return parseNetworkResponseString(response);

            }

        };

        jsonObjRequest.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        return jsonObjRequest;
    }

    /**
     * Authorized PUT to v2 update_client with the first name, last name and a password.
     * parseNetworkResponseString always returns an object with exactly one key, so every reply it
     * parses goes on to getResult.
     */
    protected JsonObjectRequest updateClientFirstSignIn(String firstName, String lastName, String password, final ITPConnection callback) {

        try {

            final EndPoints target = EndPoints.clientUpdate;
            String url = target.buildUrl(true);

            JSONObject jsonBody = new JSONObject();

            jsonBody.put("first_name", firstName);
            jsonBody.put("last_name", lastName);
            jsonBody.put("password", password);

            JsonObjectRequest jsonObjRequest = new JsonObjectRequest(Request.Method.PUT, url, jsonBody, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {

                    if (response.length() == 0) {

                        callback.errorOccurred(TPErrors.nullData);
                    } else {
                        callback.getResult(response);
                    }

                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {

                    callback.errorOccurred(error);
                }

            }) {

                @Override
                public Map<String, String> getHeaders() {

                    return TPConnection.this.getHeaders(target);

                }

                @Override
                protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {

                    return parseNetworkResponseString(response);

                }

            };

            jsonObjRequest.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            return jsonObjRequest;

        } catch (Exception e) {

            TPErrors error = TPErrors.unknown;
            error.setUnknownException(e);

            callback.errorOccurred(error);

        }

        return null;
    }

    /**
     * Authorized GET for v2 client_assessments with no parameters; the array goes unchecked to
     * getResult.
     */
    protected JsonArrayRequest fetchClientAssessment(final ITPConnectionList callBack) {

        final EndPoints target = EndPoints.clientAssessment;
        String url = target.buildUrl(true);

        JsonArrayRequest inputRequest = new JsonArrayRequest(Request.Method.GET, url, new Response.Listener<JSONArray>() {

            @Override
            public void onResponse(JSONArray response) {

                callBack.getResult(response);

            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                callBack.errorOccurred(error);

            }

        }) {

            @Override
            public Map<String, String> getHeaders() {

                return TPConnection.this.getHeaders(target);

            }

        };

        // 1000 ms timeout with no retry, so any reply slower than one second ends in a timeout
        // error.
        inputRequest.setRetryPolicy(new DefaultRetryPolicy(1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        return inputRequest;
    }

    /**
     * Public, unlike the other builders. The values map to keys as follows: registrationId to
     * device_reg_id, deviceId to device_id, deviceName to device_name, and devicePlatform
     * to device_platform.
     */
    public JsonObjectRequest registerForPushNotifications(final String registrationId, final String deviceName, final String deviceId, final String devicePlatform, final ITPConnection callback) {

        // pushNotifications is in the group that sends JSON headers with the token, so
        // setUserToken must have stored a token first. The reply is wrapped by
        // parseNetworkResponseString.
        try {

            final EndPoints target = EndPoints.pushNotifications;
            String url = target.buildUrl(true);

            JSONObject jsonBody = new JSONObject();

            jsonBody.put("device_name", deviceName);
            jsonBody.put("device_id", deviceId);
            jsonBody.put("device_reg_id", registrationId);
            jsonBody.put("device_platform", devicePlatform);

            JsonObjectRequest jsonObjRequest = new JsonObjectRequest(Request.Method.POST, url, jsonBody, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {

                    if (response == null) {
                        callback.errorOccurred(TPErrors.nullData);
                    } else {
                        callback.getResult(response);
                    }

                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {

                    callback.errorOccurred(error);
                }

            }) {

                @Override
                public Map<String, String> getHeaders() {

                    return TPConnection.this.getHeaders(target);

                }

                @Override
                protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {

                    return parseNetworkResponseString(response);

                }

            };

            jsonObjRequest.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            return jsonObjRequest;

        } catch (Exception e) {

            TPErrors error = TPErrors.unknown;
            error.setUnknownException(e);

            callback.errorOccurred(error);

        }

        return null;

    }

    /**
     * Authorized GET for v2 latest_exercise_addition; a non-null object reply is passed on whole.
     */
    protected JsonObjectRequest checkLatestExerciseAddition(ITPConnection callback) {

        final EndPoints target = EndPoints.latestExerciseAddition;
        String url = target.buildUrl(true);

        JsonObjectRequest jsonObjRequest = new JsonObjectRequest(Request.Method.GET, url, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                if (response == null) {

                    callback.errorOccurred(TPErrors.nullData);
                } else {
                    callback.getResult(response);
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                callback.errorOccurred(error);
            }

        }) {

            @Override
            public Map<String, String> getHeaders() {

                return TPConnection.this.getHeaders(target);

            }

        };

        jsonObjRequest.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        return jsonObjRequest;

    }

    /**
     * Authorized POST to v2 new_exercises that sends {"exercise_id": exerciseID} as an object but
     * expects a JSON array back, hence a JsonArrayRequest with an object body. A failure while
     * building the body is reported as TPErrors.unknown, and null is returned.
     */
    protected JsonArrayRequest fetchNewExercises(int exerciseID, ITPConnectionList callback){

        try {

            final EndPoints target = EndPoints.newExercises;
            String url = target.buildUrl(true);

            JSONObject jsonBody = new JSONObject();

            jsonBody.put("exercise_id", exerciseID);


            JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.POST, url, jsonBody, new Response.Listener<JSONArray>() {

                @Override
                public void onResponse(JSONArray response) {

                    if (response == null) {
                        callback.errorOccurred(TPErrors.nullData);
                    } else {
                        callback.getResult(response);
                    }

                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {

                    callback.errorOccurred(error);

                }
            }) {

                @Override
                public Map<String, String> getHeaders() {

                    return TPConnection.this.getHeaders(target);

                }

            };

            jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            return jsonArrayRequest;

        } catch (Exception e) {

            TPErrors error = TPErrors.unknown;
            error.setUnknownException(e);

            callback.errorOccurred(error);

        }

        return null;

    }

    /**
     * Authorized GET for v2 workouts returning an array; an empty array still goes to getResult.
     * There is no try block, so the request is always returned.
     */
    protected JsonArrayRequest listWorkouts(ITPConnectionList callback){

        final EndPoints target = EndPoints.listWorkouts;
        String url = target.buildUrl(true);

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, url, new Response.Listener<JSONArray>() {

            @Override
            public void onResponse(JSONArray response) {

                if (response == null) {
                    callback.errorOccurred(TPErrors.nullData);
                } else {
                    callback.getResult(response);
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                callback.errorOccurred(error);

            }
        }) {

            @Override
            public Map<String, String> getHeaders() {

                return TPConnection.this.getHeaders(target);

            }

        };

        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        return jsonArrayRequest;

    }

    /**
     * Authorized POST sending {"map_id": mapID}. The path comes from mapType through buildUrl and
     * buildNewTagsUrl, so keywords gives the host plus "/api/v2/keyword_list" and primaryMuscle
     * gives "/api/v2/muscle_list". A mapType without a case there, or a null one, leaves the URL
     * as the host alone.
     */
    protected JsonArrayRequest fetchNewTags(TPExerciseMap.MapType mapType, int mapID, ITPConnectionList callback){

        try {

            final EndPoints target = EndPoints.newTags;
            String url = target.buildUrl(true,mapType);

            JSONObject jsonBody = new JSONObject();

            jsonBody.put("map_id", mapID);


            JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.POST, url, jsonBody, new Response.Listener<JSONArray>() {

                @Override
                public void onResponse(JSONArray response) {

                    if (response == null) {
                        callback.errorOccurred(TPErrors.nullData);
                    } else {
                        callback.getResult(response);
                    }

                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {

                    callback.errorOccurred(error);

                }
            }) {

                @Override
                public Map<String, String> getHeaders() {

                    return TPConnection.this.getHeaders(target);

                }

            };

            jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            return jsonArrayRequest;

        } catch (Exception e) {

            TPErrors error = TPErrors.unknown;
            error.setUnknownException(e);

            callback.errorOccurred(error);

        }

        return null;

    }

    /**
     * GET for v2 eg_workouts?companyID=%d. listExerGuideWorkouts has no case in getHeaders, so
     * neither Accept nor Authorization is sent. Two retries from 60 s with multiplier 1 allow
     * attempts of up to 60, 120 and 240 seconds.
     */
    protected JsonArrayRequest listExerGuideWorkouts(int companyID, ITPConnectionList callback){

        final EndPoints target = EndPoints.listExerGuideWorkouts;
        String url = String.format(target.buildUrl(true), companyID);

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, url, new Response.Listener<JSONArray>() {

            @Override
            public void onResponse(JSONArray response) {

                if (response == null) {
                    callback.errorOccurred(TPErrors.nullData);
                } else {
                    callback.getResult(response);
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                callback.errorOccurred(error);

            }
        }) {

            @Override
            public Map<String, String> getHeaders() {

                return TPConnection.this.getHeaders(target);

            }

        };

        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        return jsonArrayRequest;

    }

    /**
     * Authorized PUT to v2 update_trainer/%d/ with the trainer ID in the path, so 15 gives
     * "update_trainer/15/". It sends the first and last name and passes the reply unchecked to
     * getResult.
     */
    protected JsonObjectRequest updateTrainerProfile(final int trainerID, String firstName, String lastName, final ITPConnection callback) {

        try {

            final EndPoints target = EndPoints.trainerUpdate;
            String url = String.format(target.buildUrl(true), trainerID);

            JSONObject jsonBody = new JSONObject();
            jsonBody.put("first_name", firstName);
            jsonBody.put("last_name", lastName);

            JsonObjectRequest jsonObjRequest = new JsonObjectRequest(Request.Method.PUT, url, jsonBody, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {

                    callback.getResult(response);
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {

                    callback.errorOccurred(error);
                }

            }) {


                @Override
                public Map<String, String> getHeaders() {

                    return TPConnection.this.getHeaders(target);

                }

            };

            // Default Volley policy: 2500 ms and one retry, so a slow update can be sent twice.
            jsonObjRequest.setRetryPolicy(new DefaultRetryPolicy());
            return jsonObjRequest;

        } catch (Exception e) {

            TPErrors error = TPErrors.unknown;
            error.setUnknownException(e);

            callback.errorOccurred(error);

        }
        return null;
    }

    /**
     * Builds a PUT of the image file to v2 update_trainer_photo/ through MultiPartRequest.
     * trainerUpdatePhoto falls in the getHeaders group that sends multipart/form-data and the
     * token. There is no try block, so the request is always returned.
     */
    protected MultiPartRequest updateTrainerPhoto(final int trainerID, File image, final ITPConnection callback) {
        final EndPoints target = EndPoints.trainerUpdatePhoto;
        String url = target.buildUrl(true);


        MultiPartRequest multipartRequest = new MultiPartRequest(Request.Method.PUT, url, image,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        callback.getResult(response);
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                        callback.errorOccurred(error);
                    }
                }) {

            @Override
            public Map<String, String> getHeaders() {

                return TPConnection.this.getHeaders(target);

            }

        };

        multipartRequest.setRetryPolicy(new DefaultRetryPolicy());
        return multipartRequest;
    }

    /**
     * Authorized PUT to v2 update_client with the first and last name; the reply goes unchecked to
     * getResult.
     */
    protected JsonObjectRequest updateClientProfile(final int clientID, String firstName, String lastName, final ITPConnection callback) {

        try {

            final EndPoints target = EndPoints.clientUpdate;
            String url = target.buildUrl(true);

            JSONObject jsonBody = new JSONObject();
            jsonBody.put("first_name", firstName);
            jsonBody.put("last_name", lastName);

            JsonObjectRequest jsonObjRequest = new JsonObjectRequest(Request.Method.PUT, url, jsonBody, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {

                    callback.getResult(response);
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {

                    callback.errorOccurred(error);
                }

            }) {


                @Override
                public Map<String, String> getHeaders() {

                    return TPConnection.this.getHeaders(target);

                }

            };

            jsonObjRequest.setRetryPolicy(new DefaultRetryPolicy());
            return jsonObjRequest;

        } catch (Exception e) {

            TPErrors error = TPErrors.unknown;
            error.setUnknownException(e);

            callback.errorOccurred(error);

        }
        return null;
    }

    /**
     * Same shape as updateTrainerPhoto, sent to v2 update_client_photo with the multipart headers
     * and the token.
     */
    protected MultiPartRequest updateClientPhoto(final int clientID, File image, final ITPConnection callback) {
        final EndPoints target = EndPoints.clientUpdatePhoto;
        String url = target.buildUrl(true);


        MultiPartRequest multipartRequest = new MultiPartRequest(Request.Method.PUT, url, image,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        callback.getResult(response);
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                        callback.errorOccurred(error);
                    }
                }) {

            @Override
            public Map<String, String> getHeaders() {

                return TPConnection.this.getHeaders(target);

            }

        };

        multipartRequest.setRetryPolicy(new DefaultRetryPolicy());
        return multipartRequest;
    }

    /**
     * Authorized POST to v2 update_user_password/ with {"new_password": newPassword}. With the
     * default policy, a first attempt that times out after 2500 ms is followed by one retry.
     */
    protected JsonObjectRequest updateUserPassword(final int userID, String newPassword, final ITPConnection callback) {

        try {

            final EndPoints target = EndPoints.updatePassword;
            String url = target.buildUrl(true);

            JSONObject jsonBody = new JSONObject();
            jsonBody.put("new_password", newPassword);

            JsonObjectRequest jsonObjRequest = new JsonObjectRequest(Request.Method.POST, url, jsonBody, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {

                    callback.getResult(response);
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {

                    callback.errorOccurred(error);
                }

            }) {


                @Override
                public Map<String, String> getHeaders() {

                    return TPConnection.this.getHeaders(target);

                }

            };

            jsonObjRequest.setRetryPolicy(new DefaultRetryPolicy());
            return jsonObjRequest;

        } catch (Exception e) {

            TPErrors error = TPErrors.unknown;
            error.setUnknownException(e);

            callback.errorOccurred(error);

        }
        return null;
    }

    /**
     * Authorized PUT to v2 user_settings with three notification flags: weekly_updates from
     * isEmailReports, feature_updates from isEmailMiscellaneous and promotion_updates from
     * isEmailPromotions.
     */
    protected JsonObjectRequest updateUser(TPUserSettings settings, final ITPConnection callback) {
        final EndPoints target = EndPoints.updateNotifications;
        String url = target.buildUrl(true);

        try {
            JSONObject jsonBody = new JSONObject();

            jsonBody.put("weekly_updates", settings.isEmailReports());
            jsonBody.put("feature_updates", settings.isEmailMiscellaneous());
            jsonBody.put("promotion_updates", settings.isEmailPromotions());

            JsonObjectRequest jsonObjRequest = new JsonObjectRequest(Request.Method.PUT, url, jsonBody, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {

                    callback.getResult(response);

                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {

                    callback.errorOccurred(error);
                }

            }) {


                @Override
                public Map<String, String> getHeaders() {

                    return TPConnection.this.getHeaders(target);

                }

            };


            jsonObjRequest.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            return jsonObjRequest;

        } catch (Exception e) {

            TPErrors error = TPErrors.unknown;
            error.setUnknownException(e);
            callback.errorOccurred(error);
        }

        return null;
    }

    /**
     * email is sent as the email field.
     */
    protected JsonObjectRequest signUpAsLead(String firstName, String lastName, String email, String password, final ITPConnection callback) {

        // PUT to v2 create_lead; signUpLead is in the header group without a token. The
        // first-name, last-name and password fields mirror signUpAsTrainerWith, without a
        // username.
        try {
            final EndPoints target = EndPoints.signUpLead;
            String url = target.buildUrl(true);


            JSONObject jsonBody = new JSONObject();
            jsonBody.put("first_name", firstName);
            jsonBody.put("last_name", lastName);
            jsonBody.put("email", email);
            jsonBody.put("password", password);
            JsonObjectRequest jsonObjRequest = new JsonObjectRequest(Request.Method.PUT, url, jsonBody, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {

                    callback.getResult(response);

                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {

                    callback.errorOccurred(error);
                }

            }) {


                @Override
                public Map<String, String> getHeaders() {

                    return TPConnection.this.getHeaders(target);

                }

            };

            // Five retries from 60 s with multiplier 1 double the timeout each time: 60, 120, 240,
            // 480, 960 and 1920 seconds over six attempts, about 63 minutes in the worst case.
            jsonObjRequest.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT, 5, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            return jsonObjRequest;

        } catch (Exception e) {

            TPErrors error = TPErrors.unknown;
            error.setUnknownException(e);
            callback.errorOccurred(error);

        }
        return null;
    }

    /**
     * Authorized POST to v2 subscribe_lead, using the same five-retry policy as signUpAsLead.
     */
    protected JsonObjectRequest subscribeLeadToPlan(String expirationDate, int paymentMethodID, String planID, final ITPConnection callback) {

        try {
            final EndPoints target = EndPoints.subscribeLead;
            String url = target.buildUrl(true);


            JSONObject jsonBody = new JSONObject();
            jsonBody.put("id", expirationDate);
            jsonBody.put("client_id", paymentMethodID);
            jsonBody.put("plan_id", planID);
            JsonObjectRequest jsonObjRequest = new JsonObjectRequest(Request.Method.POST, url, jsonBody, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {

                    callback.getResult(response);

                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {

                    callback.errorOccurred(error);
                }

            }) {


                @Override
                public Map<String, String> getHeaders() {

                    return TPConnection.this.getHeaders(target);

                }

            };

            jsonObjRequest.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT, 5, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            return jsonObjRequest;

        } catch (Exception e) {

            TPErrors error = TPErrors.unknown;
            error.setUnknownException(e);
            callback.errorOccurred(error);

        }
        return null;
    }

    /**
     * Authorized POST to v2 cancel_lead_plan built without a JSON body. It uses the same
     * five-retry policy, and there is no try block, so the request is always returned.
     */
    protected JsonObjectRequest cancelLeadSubscription(final ITPConnection callback) {

        final EndPoints target = EndPoints.cancelLeadSubscription;
        String url = target.buildUrl(true);

        JsonObjectRequest jsonObjRequest = new JsonObjectRequest(Request.Method.POST, url, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                callback.getResult(response);


            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                callback.errorOccurred(error);
            }

        }) {

            @Override
            public Map<String, String> getHeaders() {

                return TPConnection.this.getHeaders(target);

            }

        };

        jsonObjRequest.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT, 5, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        return jsonObjRequest;
    }

    /**
     * Authorized GET whose template has two %d slots, filled in order. clientID 3 and workoutID 9
     * give "latest_complete_workout?client_id=3&workout_id=9" after "/api/v2/".
     */
    protected JsonObjectRequest fetchLatestCompletedWorkout(final int clientID, final int workoutID, final ITPConnection callback) {

        final EndPoints target = EndPoints.latestCompletedWorkout;
        String url = String.format(target.buildUrl(true), clientID, workoutID);

        JsonObjectRequest jsonObjRequest = new JsonObjectRequest(Request.Method.GET, url, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                callback.getResult(response);


            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                callback.errorOccurred(error);
            }

        }) {

            @Override
            public Map<String, String> getHeaders() {

                return TPConnection.this.getHeaders(target);

            }

        };

        // Same five-retry policy as the lead requests: up to six attempts whose timeouts grow from
        // 60 to 1920 seconds.
        jsonObjRequest.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT, 5, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        return jsonObjRequest;
    }

    /**
     * Names each server path this class uses. buildUrl turns a constant into a URL, and both
     * getHeaders overloads switch on the same constant. A new constant therefore needs a buildUrl
     * case to get a path and a getHeaders case to send any headers.
     */
    protected enum EndPoints {

        login,
        logout,
        resetPassword,
        updatePassword,
        addFavourite,
        requestWorkout,
        signUpTrainer,
        signUpClientHaveTrainer,
        signUpClientNeedTrainer,
        inviteClient,
        clients,
        clientProgram,
        exerciseDetail,
        pastResult,
        listCompletedAssessments,
        listAssessmentTemplates,
        listProtocolGroups,
        completeworkout,
        exercises,
        customExercise,
        completeAssessment,
        clientAssessment,
        pushNotifications,
        latestExerciseAddition,
        newExercises,
        listWorkouts,
        newTags,
        listExerGuideWorkouts,
        updateNotifications,
        mobileImage,
        mobileGif,
        clientAvatar,
        customMobileImage,
        customMobileGif,
        clientProfile,
        clientUpdatePhoto,
        clientUpdate,
        clientCheck,
        trainerProfile,
        trainerUpdate,
        trainerUpdatePhoto,
        signUpLead,
        subscribeLead,
        cancelLeadSubscription,
        updateLeadSubscription,
        coupons,
        applyCoupon,
        latestCompletedWorkout;

        /**
         * Passes a null mapType, so newTags built this way logs an error and resolves to the host
         * alone. No other constant reads mapType.
         */
        public String buildUrl(Boolean isNewTP) {

            return buildUrl(isNewTP, null);

        }

        /**
         * Maps a tag type onto its list path under the given prefix: keywords to keyword_list,
         * primaryMuscle to muscle_list, medium to equipment_list and environment to
         * environment_list. Any other MapType gives an empty string, which buildUrl then prefixes
         * with the host. A null mapType would throw in this switch, which is why buildUrl checks
         * for null before calling.
         */
        public String buildNewTagsUrl(TPExerciseMap.MapType mapType, String globalURL){
            String url;
            switch (mapType) {
                case keywords:
                    url = globalURL + "keyword_list";
                    break;
                case primaryMuscle: url = globalURL + "muscle_list";
                    break;
                case medium: url = globalURL + "equipment_list";
                    break;
                case environment: url = globalURL + "environment_list";
                    break;
                default: url = "";
                    break;
            }

            return url;
        }

        /**
         * Builds the full URL for this endpoint. isNewTP picks the version prefix: true gives
         * "/api/v2/" and false gives "/api/v1/", and a null Boolean throws NullPointerException on
         * unboxing. Relative paths get the server host (TPConstants.TP_SERVER_BASE_URL) prepended at the end, so trainerProfile with
         * true yields the host followed by "/api/v2/trainer_profile/%d/". Placeholders stay in for
         * callers to fill with String.format, and a result used without formatting keeps the
         * literal "%d".
         */
        public String buildUrl(Boolean isNewTP, TPExerciseMap.MapType mapType) {

            String globalURL;
            if (isNewTP) {
                globalURL = "/api/v2/";
            } else {
                globalURL = "/api/v1/";
            }

            String builtUrl = "";

            // Each constant of EndPoints has a case here, so builtUrl stays empty only on the
            // newTags paths that have no usable mapType.
            switch (this) {

                case login:
                    builtUrl = globalURL + "user_login/";
                    break;
                case requestWorkout:
                    builtUrl = globalURL + "request_workout";
                    break;
                case addFavourite:
                    builtUrl = globalURL + "add_favorite";
                    break;
                case exercises:
                    builtUrl = globalURL + "exercises";
                    break;
                case logout:
                    builtUrl = globalURL + "user_logout/";
                    break;
                case resetPassword:
                    builtUrl = globalURL + "reset_password/";
                    break;
                case signUpTrainer:
                    builtUrl = globalURL + "create_trainer/";
                    break;
                case clients:
                    builtUrl = globalURL + "clients/";
                    break;
                case exerciseDetail:
                    // The slot is filled by the caller; fetchExerciseDetail formats it with the
                    // exercise ID.
                    builtUrl = globalURL + "exercise_detail?pk=%d";
                    break;
                case clientProgram:
                    builtUrl = globalURL + "client_program?client_id=%d";
                    break;
                case pastResult:
                    builtUrl = globalURL + "completed_client_workouts?client_id=%d";
                    break;
                case completeworkout:
                    builtUrl = globalURL + "complete_workout/";
                    break;
                case inviteClient:
                    builtUrl = globalURL + "invite_client/";
                    break;
                case listCompletedAssessments:
                    builtUrl = globalURL + "completed_assessments?client_id=%d";
                    break;
                case listAssessmentTemplates:
                    builtUrl = globalURL + "assessment_templates?owner_id=%d";
                    break;
                case listProtocolGroups:
                    builtUrl = globalURL + "assessment_groups/";
                    break;
                case completeAssessment:
                    builtUrl = globalURL + "complete_assessment";
                    break;
                case clientAssessment:
                    builtUrl = globalURL + "client_assessments";
                    break;
                case clientCheck:
                    builtUrl = globalURL + "client_check/";
                    break;
                case clientUpdate:
                    builtUrl = globalURL + "update_client";
                    break;
                case customExercise:
                    builtUrl = globalURL + "custom_exercises";
                    break;
                case clientProfile:
                    builtUrl = globalURL + "client_profile";
                    break;
                case pushNotifications:
                    builtUrl = globalURL + "register_push_notification";
                    break;
                case latestExerciseAddition:
                    builtUrl = globalURL + "latest_exercise_addition";
                    break;
                case trainerUpdate://PUT
                    builtUrl = globalURL + "update_trainer/%d/";
                    break;
                case clientUpdatePhoto: //PUT
                    builtUrl = globalURL + "update_client_photo";
                    break;
                case trainerUpdatePhoto: //PUT
                    builtUrl = globalURL + "update_trainer_photo/";
                    break;
                case updatePassword:
                    builtUrl = globalURL + "update_user_password/";
                    break;
                case newExercises:
                    builtUrl = globalURL + "new_exercises";
                    break;
                case listWorkouts:
                    builtUrl = globalURL + "workouts";
                    break;
                case newTags:
                    // mapType matters only for this constant. When it is null, builtUrl stays
                    // empty and the method returns the host alone.
                    if(mapType != null){
                        builtUrl = buildNewTagsUrl(mapType, globalURL);
                    } else {
                        String errorMessage = "Unable to build the Url for newTags due to mapType being null";
                        TPUtility.logErrorInCrashlytics("Bad app", errorMessage);
                    }
                    break;
                case trainerProfile:
                    builtUrl = globalURL + "trainer_profile/%d/";
                    break;
                case listExerGuideWorkouts:
                    builtUrl = globalURL + "eg_workouts?companyID=%d";
                    break;
                case signUpLead: //PUT
                    builtUrl = globalURL + "create_lead";
                    break;
                case latestCompletedWorkout: //GET
                    builtUrl = globalURL + "latest_complete_workout?client_id=%d&workout_id=%d";
                    break;
                // These cases return early, so neither the version prefix nor the server host is
                // applied.
                case signUpClientHaveTrainer:
                    return "https://docs.google.com/a/company.example/forms/d/FORM_ID_HAVE_TRAINER/formResponse";
                case signUpClientNeedTrainer:
                    return "https://docs.google.com/a/company.example/forms/d/FORM_ID_NEED_TRAINER/formResponse";
                case updateNotifications:
                    builtUrl = globalURL + "user_settings";
                    break;
                case mobileImage: //%s is the image name *.jpg
                    // The image paths ignore the prefix chosen from isNewTP, so buildUrl(false)
                    // and buildUrl(true) give the same template here.
                    builtUrl = "/img/exercises/mobile_jpgs/%s.jpg";
                    break;
                case mobileGif: //%s is the image name *.gif
                    builtUrl = "/img/exercises/mobile_gifs/%s.gif";
                    break;
                case clientAvatar: //bucket
                    // Avatar and custom media are fetched from TPConstants.CUSTOM_IMAGE_URL, which
                    // is why these cases return before the server host is added.
                    return TPConstants.CUSTOM_IMAGE_URL + "/%s.jpg";
                case customMobileImage: //%s is the image name
                    // %<s reuses the previous argument, so one String.format argument fills both
                    // slots; a name of 88 gives ".../exv_88/mobile/88.jpg".
                    return TPConstants.CUSTOM_IMAGE_URL + "/custom_video/processed/exv_%s/mobile/%<s.jpg";
                case customMobileGif: //%s is the image name
                    return TPConstants.CUSTOM_IMAGE_URL + "/custom_video/processed/exv_%s/mobile/%<s.gif";
                case subscribeLead:
                    builtUrl = globalURL + "subscribe_lead";
                    break;
                case updateLeadSubscription:
                    builtUrl = globalURL + "update_plan";
                    break;
                case cancelLeadSubscription:
                    builtUrl = globalURL + "cancel_lead_plan";
                    break;
                case applyCoupon:
                    builtUrl = globalURL + "discount";
                    break;
                case coupons:
                    builtUrl = globalURL + "coupons";
                    break;
            }

            // For the newTags cases that leave builtUrl empty, the result is the host alone, with
            // no version prefix.
            return TPConstants.TP_SERVER_BASE_URL + builtUrl;
        }

    }

}
