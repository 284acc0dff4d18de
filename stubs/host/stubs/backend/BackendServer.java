// Stand-in for the ExerGuide backend server, which can't be had here: a small HTTP server on 127.0.0.1 that the start and the tests run in their own JVM, answering from stubs/data/backend.json.
package stubs.backend;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The backend that TPConnection talks to. start() opens it on a free port of 127.0.0.1 and points
 * the settings exerguide.server and exerguide.media at it. It checks passwords and
 * "Authorization: token" headers, keeps in memory what the calls change (later reads see it),
 * answers the JSON shapes and error bodies TPFetchController parses, and serves the placeholder
 * images, honouring If-Modified-Since. Billing is not available here: subscribe_lead answers unpaid.
 */
public final class BackendServer {

    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final Pattern IMAGE = Pattern.compile("/img/exercises/mobile_(jpg|gif)s/(\\w+)\\.\\1");
    private static final Pattern CUSTOM_IMAGE = Pattern.compile("/media/custom_video/processed/exv_(\\w+)/mobile/\\1\\.(jpg|gif)");
    private static final Pattern AVATAR = Pattern.compile("/media/([\\w.-]+)\\.jpg");
    private static final List<String> TRAINER_TYPES = Arrays.asList("TR", "IN", "OW", "MA", "OR", "SA");
    private static final Map<String, String> METHODS = new HashMap<>();

    static {
        String[] table = {"POST", "user_login reset_password request_workout add_favorite new_exercises keyword_list muscle_list"
                + " equipment_list environment_list update_user_password subscribe_lead cancel_lead_plan",
                "GET", "clients custom_exercises exercise_detail trainer_profile client_profile latest_exercise_addition eg_workouts",
                "PUT", "update_client update_trainer update_client_photo user_settings create_lead"};
        for (int i = 0; i < table.length; i += 2) {
            for (String call : table[i + 1].split(" ")) {
                METHODS.put(call, table[i]);
            }
        }
    }

    private static String baseUrl;
    private static JsonObject data;
    private static final Map<String, JsonObject> sessions = new HashMap<>();
    private static final Map<String, byte[]> files = new HashMap<>();
    private static final Map<String, Long> fileDates = new HashMap<>();

    private BackendServer() {
    }

    /**
     * Starts the server (once) and sets the system properties exerguide.server and exerguide.media
     * to it. Call it before the library's classes read those settings.
     *
     * @return the base URL, "http://127.0.0.1:port"
     */
    public static synchronized String start() throws IOException {
        if (baseUrl == null) {
            data = new JsonParser().parse(new String(resource("backend.json"), StandardCharsets.UTF_8)).getAsJsonObject();
            final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
            server.createContext("/", BackendServer::handle);
            server.setExecutor(Executors.newCachedThreadPool(BackendServer::daemon));
            // A thread takes its daemon flag from the thread that makes it, so the server's own
            // thread, made by this daemon, never keeps the JVM alive.
            Thread starter = daemon(server::start);
            starter.start();
            try {
                starter.join();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        }
        System.setProperty("exerguide.server", baseUrl);
        System.setProperty("exerguide.media", baseUrl + "/media");
        return baseUrl;
    }

    /**
     * Points the app's analytics (Mixpanel, which reads its endpoints from the application's
     * meta-data on first use) at this server, so that no run reaches the analytics service; the
     * server answers those calls "not found". Call it after start(), before the app tracks anything.
     */
    public static void pointAnalyticsHere(Application app) {
        ApplicationInfo info = org.robolectric.Shadows.shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        if (info.metaData == null) {
            info.metaData = new Bundle();
        }
        for (String endpoint : new String[]{"Events", "People", "Groups", "Decide"}) {
            info.metaData.putString("com.mixpanel.android.MPConfig." + endpoint + "Endpoint", baseUrl + "/analytics/");
        }
    }

    /**
     * The live data: users, exercises, tags, workouts and what the calls stored ("favorites" by
     * device, "requests", "outbox" of e-mails sent). Read it while holding the class lock.
     */
    public static synchronized JsonObject data() {
        return data;
    }

    private static Thread daemon(Runnable runnable) {
        Thread thread = new Thread(runnable, "backend-stand-in");
        thread.setDaemon(true);
        return thread;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            Reply reply;
            try {
                byte[] body = readAll(exchange.getRequestBody());
                synchronized (BackendServer.class) {
                    reply = route(exchange, exchange.getRequestURI().getPath(), body);
                }
            } catch (RuntimeException e) {
                // A body that is no JSON object, or a value of the wrong type.
                reply = fail(400, 1, "Bad request: " + e.getMessage());
            }
            if (reply.body == null) {
                exchange.sendResponseHeaders(reply.status, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", reply.type);
                exchange.sendResponseHeaders(reply.status, reply.body.length);
                exchange.getResponseBody().write(reply.body);
            }
        } finally {
            exchange.close();
        }
    }

    private static Reply route(HttpExchange exchange, String path, byte[] body) throws IOException {
        Matcher matcher;
        if ((matcher = IMAGE.matcher(path)).matches()) {
            return exerciseImage(exchange, matcher.group(2), matcher.group(1), false);
        } else if ((matcher = CUSTOM_IMAGE.matcher(path)).matches()) {
            return exerciseImage(exchange, matcher.group(1), matcher.group(2), true);
        } else if ((matcher = AVATAR.matcher(path)).matches()) {
            return avatar(exchange, matcher.group(1));
        }
        String[] call = path.matches("/api/v[12]/.+") ? path.substring(8).split("/") : new String[]{""};
        String method = METHODS.get(call[0]);
        if (method == null) {
            return fail(404, 4, "Not found.");
        } else if (!method.equals(exchange.getRequestMethod())) {
            return fail(405, 4, "Method \"" + exchange.getRequestMethod() + "\" not allowed.");
        }
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        // The photo upload is multipart; every other body is a JSON object or nothing.
        JsonObject in = body.length == 0 || call[0].equals("update_client_photo") ? new JsonObject()
                : new JsonParser().parse(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();

        switch (call[0]) {
            case "user_login":
                return login(in);
            case "reset_password":
                return resetPassword(in);
            case "create_lead":
                return createLead(in);
            case "request_workout":
                return requestWorkout(in);
            case "add_favorite":
                return addFavorite(in);
            case "eg_workouts":
                return workouts(query);
            default:
                break;
        }

        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        JsonObject user = authorization != null && authorization.startsWith("token ")
                ? sessions.get(authorization.substring(6).trim()) : null;
        if (user == null) {
            return fail(401, 4, "Invalid token.");
        }
        switch (call[0]) {
            case "clients":
                return clients(user);
            case "custom_exercises":
                return customExercises(user);
            case "exercise_detail":
                return exerciseDetail(user, query);
            case "trainer_profile":
                return trainerProfile(call.length > 1 ? call[1] : "");
            case "client_profile":
                return clientProfile(user, query);
            case "latest_exercise_addition":
                return latestExerciseAddition();
            case "new_exercises":
                return newExercises(in);
            case "keyword_list":
            case "muscle_list":
            case "equipment_list":
            case "environment_list":
                return newTags(call[0], in);
            case "update_client":
                return updateClient(user, in);
            case "update_trainer":
                return updateTrainer(user, call.length > 1 ? call[1] : "", in);
            case "update_client_photo":
                return updatePhoto(user, body);
            case "update_user_password":
                return updatePassword(user, in);
            case "user_settings":
                return updateSettings(user, in);
            case "subscribe_lead":
                return subscribe(in);
            default:
                return cancelPlan(user);
        }
    }

    // ---- Sign-in and accounts ----

    private static Reply login(JsonObject in) {
        String email = text(in, "username");
        String password = text(in, "password");
        if (email.isEmpty() || password.isEmpty()) {
            return fail(400, 1, "Username and password are required.");
        }
        JsonObject user = userByEmail(email);
        if (user == null || !password.equals(text(user, "password"))) {
            return fail(400, 4, "Unable to log in with provided credentials.");
        }
        return ok(session(user));
    }

    private static Reply resetPassword(JsonObject in) {
        String email = text(in, "email");
        if (email.isEmpty()) {
            return fail(400, 1, "An e-mail address is required.");
        }
        if (userByEmail(email) == null) {
            return fail(400, 4, "No account uses this e-mail address.");
        }
        sendMail(email, "Reset your password");
        return ok(message("A password reset e-mail was sent to " + email + "."));
    }

    private static Reply createLead(JsonObject in) {
        String email = text(in, "email");
        String password = text(in, "password");
        if (text(in, "first_name").isEmpty() || email.isEmpty() || password.isEmpty()) {
            return fail(400, 1, "First name, e-mail and password are required.");
        } else if (!EMAIL.matcher(email).matches()) {
            return fail(400, 2, "The email provided is not valid.");
        } else if (userByEmail(email) != null) {
            return fail(400, 4, "The email address you have entered is already registered");
        }
        JsonObject lead = new JsonObject();
        lead.addProperty("id", nextId());
        lead.addProperty("email", email);
        lead.addProperty("password", password);
        lead.addProperty("first_name", text(in, "first_name"));
        lead.addProperty("last_name", text(in, "last_name"));
        lead.addProperty("status", "active");
        lead.addProperty("is_temp_pass", false);
        lead.add("profile", new JsonParser().parse("{\"user_type\":\"LE\",\"data\":{\"status\":\"inactive\"},\"org\":{\"id\":9}}"));
        lead.add("settings", data.get("default_settings").deepCopy());
        data.getAsJsonArray("users").add(lead);
        return ok(session(lead));
    }

    private static Reply clients(JsonObject user) {
        if (!isTrainer(user)) {
            return fail(403, 4, "Only trainers have clients.");
        }
        JsonArray clients = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("users")) {
            if (number(element.getAsJsonObject(), "trainer_id") == number(user, "id")) {
                clients.add(view(element.getAsJsonObject()));
            }
        }
        return ok(clients);
    }

    private static Reply trainerProfile(String id) {
        JsonObject trainer = userById(id.matches("\\d+") ? Integer.parseInt(id) : -1);
        if (trainer == null || !isTrainer(trainer)) {
            return fail(404, 4, "Not found.");
        }
        return ok(view(trainer));
    }

    private static Reply clientProfile(JsonObject user, Map<String, String> query) {
        String id = query.containsKey("client_id") ? query.get("client_id") : String.valueOf(number(user, "id"));
        JsonObject client = userById(id.matches("\\d+") ? Integer.parseInt(id) : -1);
        if (client == null || isTrainer(client)) {
            return fail(404, 4, "Not found.");
        } else if (client != user && number(client, "trainer_id") != number(user, "id")) {
            return fail(403, 4, "You do not have permission to perform this action.");
        }
        return ok(view(client));
    }

    private static Reply updateClient(JsonObject user, JsonObject in) {
        if (isTrainer(user)) {
            return fail(403, 4, "Only clients can update a client profile.");
        } else if (text(in, "first_name").isEmpty()) {
            return fail(400, 1, "First name is required.");
        } else if (in.has("password") && text(in, "password").isEmpty()) {
            return fail(400, 1, "The new password is empty.");
        }
        user.addProperty("first_name", text(in, "first_name"));
        user.addProperty("last_name", text(in, "last_name"));
        if (in.has("password")) {
            user.addProperty("password", text(in, "password"));
            user.addProperty("is_temp_pass", false);
        }
        return ok(view(user));
    }

    private static Reply updateTrainer(JsonObject user, String id, JsonObject in) {
        if (!isTrainer(user) || !id.equals(String.valueOf(number(user, "id")))) {
            return fail(403, 4, "You can only update your own profile.");
        } else if (text(in, "first_name").isEmpty()) {
            return fail(400, 1, "First name is required.");
        }
        user.addProperty("first_name", text(in, "first_name"));
        user.addProperty("last_name", text(in, "last_name"));
        return ok(view(user));
    }

    private static Reply updatePhoto(JsonObject user, byte[] body) {
        byte[] file = uploadedFile(body);
        if (file == null || file.length == 0) {
            return fail(400, 1, "No file was submitted.");
        }
        String name = "photo_" + number(user, "id") + "_" + (files.size() + 1);
        files.put(name, file);
        fileDates.put(name, System.currentTimeMillis());
        user.addProperty("photo", name + ".jpg");
        return ok(view(user));
    }

    private static Reply updatePassword(JsonObject user, JsonObject in) {
        if (text(in, "new_password").isEmpty()) {
            return fail(400, 1, "A new password is required.");
        }
        user.addProperty("password", text(in, "new_password"));
        user.addProperty("is_temp_pass", false);
        return ok(message("Password updated."));
    }

    private static Reply updateSettings(JsonObject user, JsonObject in) {
        JsonObject settings = user.getAsJsonObject("settings");
        for (String key : new String[]{"weekly_updates", "feature_updates", "promotion_updates"}) {
            if (!in.has(key) || !in.get(key).isJsonPrimitive() || !in.getAsJsonPrimitive(key).isBoolean()) {
                return fail(400, 1, key + " must be true or false.");
            }
        }
        for (String key : new String[]{"weekly_updates", "feature_updates", "promotion_updates"}) {
            settings.add(key, in.get(key));
        }
        return ok(settings);
    }

    // ---- Billing: no payment service here, so nothing is ever paid ----

    private static Reply subscribe(JsonObject in) {
        if (text(in, "id").isEmpty()) {
            return fail(400, 1, "A plan is required.");
        }
        return fail(402, 4, "Payment declined: no payment service is available, the plan stays unpaid.");
    }

    private static Reply cancelPlan(JsonObject user) {
        JsonObject profile = user.getAsJsonObject("profile");
        profile.getAsJsonObject("data").addProperty("status", "canceled");
        return ok(profile);
    }

    // ---- Exercises, tags and workouts ----

    private static Reply customExercises(JsonObject user) {
        int owner = isTrainer(user) ? number(user, "id") : number(user, "trainer_id");
        JsonArray ids = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("exercises")) {
            if (owner > 0 && number(element.getAsJsonObject(), "trainer_id") == owner) {
                ids.add(number(element.getAsJsonObject(), "id"));
            }
        }
        JsonObject results = new JsonObject();
        results.add("results", ids);
        return ok(results);
    }

    private static Reply exerciseDetail(JsonObject user, Map<String, String> query) {
        String pk = query.containsKey("pk") ? query.get("pk") : "";
        if (!pk.matches("\\d+")) {
            return fail(400, 1, "pk is required.");
        }
        int owner = isTrainer(user) ? number(user, "id") : number(user, "trainer_id");
        for (JsonElement element : data.getAsJsonArray("exercises")) {
            JsonObject exercise = element.getAsJsonObject();
            int trainer = number(exercise, "trainer_id");
            if (number(exercise, "id") == Integer.parseInt(pk) && (trainer <= 0 || trainer == owner)) {
                return ok(exercise);
            }
        }
        return fail(404, 4, "Exercise not found.");
    }

    private static Reply latestExerciseAddition() {
        int latest = 0;
        for (JsonElement element : data.getAsJsonArray("exercises")) {
            if (number(element.getAsJsonObject(), "trainer_id") <= 0) {
                latest = Math.max(latest, number(element.getAsJsonObject(), "id"));
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("last_date", data.get("last_exercise_date"));
        reply.addProperty("ID", latest);
        return ok(reply);
    }

    private static Reply newExercises(JsonObject in) {
        if (!in.has("exercise_id")) {
            return fail(400, 1, "exercise_id is required.");
        }
        JsonArray exercises = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("exercises")) {
            JsonObject exercise = element.getAsJsonObject();
            if (number(exercise, "trainer_id") <= 0 && number(exercise, "id") > number(in, "exercise_id")) {
                exercises.add(exercise);
            }
        }
        return ok(exercises);
    }

    private static Reply newTags(String list, JsonObject in) {
        if (!in.has("map_id")) {
            return fail(400, 1, "map_id is required.");
        }
        JsonArray tags = new JsonArray();
        for (JsonElement tag : data.getAsJsonObject("tags").getAsJsonArray(list)) {
            if (number(tag.getAsJsonObject(), "id") > number(in, "map_id")) {
                tags.add(tag);
            }
        }
        return ok(tags);
    }

    private static Reply workouts(Map<String, String> query) {
        String company = query.containsKey("companyID") ? query.get("companyID") : "";
        if (!company.matches("-?\\d+")) {
            return fail(400, 1, "companyID is required.");
        } else if (!data.getAsJsonArray("companies").contains(new JsonPrimitive(Integer.parseInt(company)))) {
            return fail(400, 98, "Company ID is wrong.");
        }
        JsonArray workouts = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("workouts")) {
            if (element.getAsJsonObject().getAsJsonArray("companies").contains(new JsonPrimitive(Integer.parseInt(company)))) {
                JsonObject workout = element.getAsJsonObject().deepCopy();
                workout.remove("companies");
                workouts.add(workout);
            }
        }
        return ok(workouts);
    }

    // ---- Calls made without an account: favourites and program requests ----

    private static Reply addFavorite(JsonObject in) {
        String device = text(in, "deviceID");
        if (device.isEmpty() || !in.has("exercises") || !in.get("exercises").isJsonArray()) {
            return fail(400, 1, "deviceID and exercises are required.");
        } else if (!knownCompany(in)) {
            return fail(400, 98, "Company ID is wrong.");
        }
        JsonObject favorites = data.getAsJsonObject("favorites");
        if (!favorites.has(device)) {
            favorites.add(device, new JsonArray());
        }
        JsonArray stored = favorites.getAsJsonArray(device);
        for (JsonElement id : in.getAsJsonArray("exercises")) {
            if (!stored.contains(id)) {
                stored.add(id);
            }
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("deviceID", device);
        reply.add("exercises", stored);
        return ok(reply);
    }

    private static Reply requestWorkout(JsonObject in) {
        String email = text(in, "email");
        String trainerEmail = text(in, "trainer_email");
        if (text(in, "first_name").isEmpty() || email.isEmpty()
                || !in.has("requests") || !in.get("requests").isJsonArray() || in.getAsJsonArray("requests").size() == 0) {
            return fail(400, 1, "first_name, email and requests are required.");
        } else if (!knownCompany(in)) {
            return fail(400, 98, "Company ID is wrong.");
        } else if (!EMAIL.matcher(email).matches() || !trainerEmail.isEmpty() && !EMAIL.matcher(trainerEmail).matches()) {
            return fail(400, 2, "The email provided is not valid.");
        }
        // The request joins the account with that e-mail, or a potential client made for it.
        JsonObject client = userByEmail(email);
        int clientId = client != null ? number(client, "id") : -1;
        for (JsonElement element : data.getAsJsonArray("requests")) {
            if (clientId < 0 && text(element.getAsJsonObject(), "email").equalsIgnoreCase(email)) {
                clientId = number(element.getAsJsonObject(), "client_id");
            }
        }
        JsonObject request = in.deepCopy();
        request.addProperty("client_id", clientId < 0 ? nextId() : clientId);
        data.getAsJsonArray("requests").add(request);
        // The request goes to the trainer named, else to the company's own trainers.
        sendMail(trainerEmail.isEmpty() ? "trainers@exerguide.example" : trainerEmail, "Program request from " + text(in, "first_name"));
        JsonObject reply = new JsonObject();
        reply.add("client_id", request.get("client_id"));
        return ok(reply);
    }

    // ---- Images: exercise stills and animations, the media bucket ----

    private static Reply exerciseImage(HttpExchange exchange, String name, String kind, boolean custom) throws IOException {
        boolean known = !custom && name.matches("\\d{1,9}")
                && data.getAsJsonArray("library_exercises").contains(new JsonPrimitive(Integer.parseInt(name)));
        for (JsonElement element : data.getAsJsonArray("exercises")) {
            JsonObject exercise = element.getAsJsonObject();
            known |= custom == number(exercise, "trainer_id") > 0 && text(exercise, "image").startsWith(name + ".");
        }
        if (!known) {
            return fail(404, 4, "Not found.");
        }
        return image(exchange, resource(text(data.getAsJsonObject("images"), kind)), imagesDate(), kind);
    }

    private static Reply avatar(HttpExchange exchange, String name) throws IOException {
        if (files.containsKey(name)) {
            return image(exchange, files.get(name), fileDates.get(name), "jpg");
        }
        for (JsonElement element : data.getAsJsonArray("users")) {
            if (text(element.getAsJsonObject(), "photo").equals(name + ".jpg")) {
                return image(exchange, resource(text(data.getAsJsonObject("images"), "avatar")), imagesDate(), "jpg");
            }
        }
        return fail(403, 4, "Access denied.");
    }

    /**
     * 304 with no body when the file is no newer than If-Modified-Since (whole seconds).
     */
    private static Reply image(HttpExchange exchange, byte[] bytes, long date, String kind) {
        String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
        if (since != null) {
            try {
                if (date / 1000 <= dateFormat("EEE, dd MMM yyyy HH:mm:ss zzz").parse(since).getTime() / 1000) {
                    return new Reply(304, null, null);
                }
            } catch (ParseException e) {
                // An unreadable date asks for the whole file.
            }
        }
        return new Reply(200, bytes, kind.equals("gif") ? "image/gif" : "image/jpeg");
    }

    private static long imagesDate() {
        try {
            return dateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").parse(text(data.getAsJsonObject("images"), "date")).getTime();
        } catch (ParseException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- Helpers ----

    /**
     * The reply to a sign-in: the account with a new token and its status as client_status.
     */
    private static JsonObject session(JsonObject user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, user);
        JsonObject reply = view(user);
        reply.addProperty("token", token);
        reply.addProperty("client_status", text(user, "status"));
        return reply;
    }

    /**
     * The account as others see it: no password, the trainer's name beside the trainer id.
     */
    private static JsonObject view(JsonObject user) {
        JsonObject view = user.deepCopy();
        view.remove("password");
        JsonObject trainer = userById(number(user, "trainer_id"));
        if (trainer != null) {
            view.addProperty("trainer_name", (text(trainer, "first_name") + " " + text(trainer, "last_name")).trim());
        }
        return view;
    }

    private static boolean isTrainer(JsonObject user) {
        return TRAINER_TYPES.contains(text(user.getAsJsonObject("profile"), "user_type"));
    }

    private static boolean knownCompany(JsonObject in) {
        return in.has("companyID") && data.getAsJsonArray("companies").contains(new JsonPrimitive(number(in, "companyID")));
    }

    private static JsonObject userByEmail(String email) {
        for (JsonElement element : data.getAsJsonArray("users")) {
            if (text(element.getAsJsonObject(), "email").equalsIgnoreCase(email)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject userById(int id) {
        for (JsonElement element : data.getAsJsonArray("users")) {
            if (id > 0 && number(element.getAsJsonObject(), "id") == id) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * A new account id, above every account and request so far.
     */
    private static int nextId() {
        int id = 0;
        for (JsonElement element : data.getAsJsonArray("users")) {
            id = Math.max(id, number(element.getAsJsonObject(), "id"));
        }
        for (JsonElement element : data.getAsJsonArray("requests")) {
            id = Math.max(id, number(element.getAsJsonObject(), "client_id"));
        }
        return id + 1;
    }

    /**
     * No mail leaves this machine: each e-mail is kept in the outbox.
     */
    private static void sendMail(String to, String subject) {
        JsonObject mail = new JsonObject();
        mail.addProperty("to", to);
        mail.addProperty("subject", subject);
        data.getAsJsonArray("outbox").add(mail);
    }

    /**
     * The first file of a multipart body. The boundary is read from the body's first line,
     * because the request's Content-Type may come without it.
     */
    private static byte[] uploadedFile(byte[] body) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int lineEnd = text.indexOf("\r\n");
        if (!text.startsWith("--") || lineEnd < 0) {
            return null;
        }
        String boundary = "\r\n" + text.substring(0, lineEnd);
        int part = lineEnd + 2;
        for (int head = text.indexOf("\r\n\r\n", part); head > 0; head = text.indexOf("\r\n\r\n", part)) {
            int end = text.indexOf(boundary, head);
            if (end < 0) {
                return null;
            } else if (text.substring(part, head).contains("filename=")) {
                return Arrays.copyOfRange(body, head + 4, end);
            }
            part = end + boundary.length() + 2;
        }
        return null;
    }

    private static String text(JsonObject object, String key) {
        return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString().trim() : "";
    }

    private static int number(JsonObject object, String key) {
        return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsInt() : -1;
    }

    private static JsonObject message(String text) {
        JsonObject message = new JsonObject();
        message.addProperty("detail", text);
        return message;
    }

    private static SimpleDateFormat dateFormat(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private static Map<String, String> query(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> query = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                query.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return query;
    }

    private static byte[] resource(String name) throws IOException {
        InputStream in = BackendServer.class.getResourceAsStream("/" + name);
        if (in == null) {
            throw new IOException("Missing on the class path: " + name);
        }
        return readAll(in);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read = in.read(buffer); read >= 0; read = in.read(buffer)) {
            out.write(buffer, 0, read);
        }
        in.close();
        return out.toByteArray();
    }

    private static Reply ok(JsonElement json) {
        return new Reply(200, json.toString().getBytes(StandardCharsets.UTF_8), "application/json");
    }

    /**
     * The error body carries both shapes the client reads: errorCode with errorMsg, and detail.
     */
    private static Reply fail(int status, int code, String text) {
        JsonObject error = message(text);
        error.addProperty("errorCode", code);
        error.addProperty("errorMsg", text);
        return ok(error).withStatus(status);
    }

    /**
     * A reply: status, body (null for none) and its content type.
     */
    private static final class Reply {
        final int status;
        final byte[] body;
        final String type;

        Reply(int status, byte[] body, String type) {
            this.status = status;
            this.body = body;
            this.type = type;
        }

        Reply withStatus(int newStatus) {
            return new Reply(newStatus, body, type);
        }
    }
}
