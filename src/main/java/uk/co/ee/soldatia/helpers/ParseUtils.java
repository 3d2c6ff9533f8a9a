/*
 * Turns server JSON into the app's models: circles with their members, events, notifications, user
 * data with devices, countries from a bundled asset, and Facebook friends, groups and permissions.
 * The JSONObject and JSONArray overloads throw JSONException when a required key is missing. The
 * String overloads parse the text first, log any failure through Logger, and return an empty list,
 * a partial result or null instead of throwing. Circles, event owners and notification owners all
 * go through parseMemberFromServer. Every event-list method builds each event through
 * parseOneEvent.
 */
package uk.co.ee.soldatia.helpers;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.joda.time.Duration;
import org.joda.time.Period;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.ee.soldatia.models.CircleMember;
import uk.co.ee.soldatia.models.CircleModel;
import uk.co.ee.soldatia.models.CountryModel;
import uk.co.ee.soldatia.models.DeviceModel;
import uk.co.ee.soldatia.models.EventModel;
import uk.co.ee.soldatia.models.FacebookFriendsOnePage;
import uk.co.ee.soldatia.models.FacebookPermissionModel;
import uk.co.ee.soldatia.models.NotificationModel;
import uk.co.ee.soldatia.models.UserData;
import uk.co.ee.soldatia.models.data.CurrentUserModel;
import uk.co.ee.soldatia.models.task_results.ErrorMessageResult;

public class ParseUtils {

    private static final String TAG = ParseUtils.class.getSimpleName();

    /**
     * Parses each element in array order through parseCircle. An element that is not an object, or
     * that lacks a required circle key, throws and discards the whole list.
     */
    public static List<CircleModel> parseCircles(JSONArray jCircles) throws JSONException {
        List<CircleModel> circles = new ArrayList<>();
        for (int i = 0; i < jCircles.length(); i++) {
            circles.add(parseCircle(jCircles.getJSONObject(i)));
        }
        return circles;
    }

    /**
     * Requires members, id, name and is_default. Members are parsed and added before the scalar
     * fields are read, so a missing id throws only after all member parsing has been done.
     */
    public static CircleModel parseCircle(JSONObject jCircle) throws JSONException {
        CircleModel circle = new CircleModel();
        JSONArray jMembers = jCircle.getJSONArray("members");
        for (int j = 0; j < jMembers.length(); j++) {
            JSONObject jMember = jMembers.getJSONObject(j);
            CircleMember member = parseMemberFromServer(jMember);
            circle.addMember(member);
        }
        circle.setId(jCircle.getInt("id"));
        circle.setName(jCircle.getString("name"));
        circle.setDefault(jCircle.getBoolean("is_default"));
        return circle;
    }

    /**
     * Flattens an array of arrays into one list, keeping outer order and then inner order:
     * [[a,b],[c]] yields a, b, c.
     */
    public static List<EventModel> parseEventsArrays(JSONArray jEvents) throws JSONException {
        List<EventModel> events = new ArrayList<>();
        for (int i = 0; i < jEvents.length(); i++) {
            JSONArray array = jEvents.getJSONArray(i);
            for (int j = 0; j < array.length(); j++) {
                JSONObject jEvent = array.getJSONObject(j);
                events.add(parseOneEvent(jEvent));
            }
        }
        return events;
    }

    /**
     * Returns an empty list rather than throwing when the text is not a JSON array or any event
     * fails. This is because result is replaced only after the whole array has parsed.
     */
    public static List<EventModel> parseEvents(String jString) {
        List<EventModel> result = new ArrayList<>();
        try {
            JSONArray jEventsArray = new JSONArray(jString);
            result = parseEvents(jEventsArray);
        } catch (Exception e) {
            Logger.i(TAG, Log.getStackTraceString(e));
        }
        return result;
    }

    /**
     * current_release and devices are optional. user_identifier and stream_length are required and
     * throw if absent.
     */
    public static UserData parseUserData(JSONObject jUser) throws JSONException {
        UserData userData = new UserData();
        if (jUser.has("current_release")) {
            JSONObject object = jUser.getJSONObject("current_release");
            boolean mandatory = object.getBoolean("mandatory");
            String version = object.getString("version");
            userData.setCurrentRelease(mandatory, version);
        }
        userData.setUserIdentifier(jUser.getString("user_identifier"));
        List<DeviceModel> devices = new ArrayList<>();
        if (jUser.has("devices")) {
            JSONArray array = jUser.getJSONArray("devices");
            for (int i = 0; i < array.length(); i++) {
                devices.add(parseDevice(array.getJSONObject(i)));
            }
        }
        // Devices are always set, as an empty list when the key is absent.
        userData.setDevices(devices);
        // Scaled by 1000 before storing, so a stream_length of 30 is stored as 30000.
        userData.setStreamLength(jUser.getInt("stream_length") * 1000);
        return userData;
    }

    /**
     * Propagates JSONException, so one bad element fails the whole list, unlike the String
     * overload.
     */
    public static List<EventModel> parseEvents(JSONArray array) throws JSONException {
        List<EventModel> events = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            EventModel event = parseOneEvent(array.getJSONObject(i));
            events.add(event);
        }
        return events;
    }

    /**
     * Keeps only elements whose event_status equals type. Every element must carry event_status,
     * or getInt throws and the whole call fails.
     */
    public static List<EventModel> parseEventsOfType(JSONArray array, int type) throws JSONException {
        List<EventModel> events = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            if (array.getJSONObject(i).getInt("event_status") == type) {
                EventModel event = parseOneEvent(array.getJSONObject(i));
                events.add(event);
            }
        }
        return events;
    }

    /**
     * Returns null, not an empty model, when the text is not valid JSON or parsing throws, so
     * callers must check for null.
     */
    public static EventModel parseOneEvent(String jString) {
        EventModel event = null;
        try {
            event = parseOneEvent(new JSONObject(jString));
        } catch (Exception e) {
            Logger.i(TAG, Log.getStackTraceString(e));
        }
        return event;
    }

    /**
     * Every key is optional here, and absent fields keep EventModel's defaults. initDateTime runs
     * last, after the date string and every other field have been set.
     */
    public static EventModel parseOneEvent(JSONObject jEvent) throws JSONException {
        EventModel event = new EventModel();

        if (jEvent.has("id")) {
            event.setEventId(jEvent.getInt("id"));
        }
        if (jEvent.has("uploadFolder")) {
            event.setUploadFolder(jEvent.getString("uploadFolder"));
        }
        if (jEvent.has("owner")) {
            event.setOwner(parseMemberFromServer(jEvent.getJSONObject("owner")));
        } else {
            event.setOwner(CurrentUserModel.getInstance().asCircleMember());
        }
        if (jEvent.has("links")) {
            JSONObject jLinks = jEvent.getJSONObject("links");
            if (jLinks.has("rtmpLink")) {
                event.setStreamingLink(jLinks.getString("rtmpLink"));
            }
            if (jLinks.has("imageLink")) {
                event.setPreviewLink(jLinks.getString("imageLink"));
            }
        }
        if (jEvent.has("views")) {
            event.setViews(jEvent.getInt("views"));
        }
        if (jEvent.has("event_identifier")) {
            event.setIdentifier(jEvent.getString("event_identifier"));
        }
        if (jEvent.has("event_status")) {
            event.setStatus(jEvent.getInt("event_status"));
        }
        if (jEvent.has("name")) {
            event.setName(jEvent.getString("name"));
        }
        if (jEvent.has("start_date")) {
            event.setDate(jEvent.getString("start_date"));
        }
        // eligibleCircles wins over circles when both are present. Only each entry's id is kept,
        // and the list is set even when empty.
        List<Integer> circleIds = new ArrayList<>();
        if (jEvent.has("eligibleCircles")) {
            JSONArray jCircles = jEvent.getJSONArray("eligibleCircles");
            for (int i = 0; i < jCircles.length(); i++) {
                circleIds.add(jCircles.getJSONObject(i).getInt("id"));
            }
        } else if (jEvent.has("circles")) {
            JSONArray jCircles = jEvent.getJSONArray("circles");
            for (int i = 0; i < jCircles.length(); i++) {
                circleIds.add(jCircles.getJSONObject(i).getInt("id"));
            }
        }
        event.setCircleIds(circleIds);
        if (jEvent.has("links") && jEvent.getJSONObject("links").has("imageLink")) {
            String imageLink = jEvent.getJSONObject("links").getString("imageLink");
            event.setPreviewLink(imageLink);
        }
        if (jEvent.has("duration")) {
            String duration = jEvent.getString("duration");
            // A dash, or a value that already contains a colon, is shown as N/A. Any other text
            // must be a whole number of seconds, or Integer.parseInt throws NumberFormatException
            // out of this method.
            if (duration.equals("-") || duration.contains(":")) {
                duration = "N/A";
            } else {
                // duration comes in seconds, shown as m:ss
                Integer durInt = Integer.parseInt(duration);
                Duration dur = new Duration(durInt*1000);
                Period period = dur.toPeriod();
                // Hours are folded into minutes: 3725 seconds becomes a period of 1 h 2 min 5 s
                // and is shown as 62, a colon, then DateUtilities.correctTimeUnit(5).
                // Duration.toPeriod fills only time fields, so durations over a day also land in
                // hours.
                duration = String.valueOf(period.getHours() * 60 + period.getMinutes()) + ":" + DateUtilities.correctTimeUnit(period.getSeconds());
            }
            event.setVideoDuration(duration);
        }
        event.initDateTime();
        if (event.getStatus() == EventModel.NOW) {
            Logger.d("now_event", event.getDate() + "");
        }
        return event;
    }

    /**
     * Skips any notification without eventIdentifier. For the rest, id, message, notificationType,
     * sentDate and readStatus are required and throw if missing, while owner is optional.
     */
    public static List<NotificationModel> parseNotifications(JSONArray jNotifications) throws JSONException {
        List<NotificationModel> result = new ArrayList<>();
        for (int i = 0; i < jNotifications.length(); i++) {
            JSONObject jNotification = jNotifications.getJSONObject(i);
            if (jNotification.has("eventIdentifier")) {
                NotificationModel notification = new NotificationModel();
                notification.setId(jNotification.getInt("id"));
                notification.setMessage(jNotification.getString("message"));
                notification.setNotificationType(jNotification.getInt("notificationType"));
                notification.setDate(jNotification.getString("sentDate"));
                notification.setRead(jNotification.getBoolean("readStatus"));
                // Runs after setDate, so it works from the sentDate value just stored.
                notification.initDateTime();
                notification.setEventIdentifier(jNotification.getString("eventIdentifier"));
                if (jNotification.has("owner")) {
                    JSONObject jOwner = jNotification.getJSONObject("owner");
                    notification.setOwner(ParseUtils.parseMemberFromServer(jOwner));
                }
                result.add(notification);
            }
        }
        return result;
    }

    /**
     * first_name and last_name are required, and every other key is optional.
     */
    public static CircleMember parseMemberFromServer(JSONObject object) throws JSONException {
        CircleMember member = new CircleMember();
        member.setContactFirstName(object.getString("first_name"));
        member.setContactLastName(object.getString("last_name"));
        if (object.has("user_identifier")) {
            member.setIdentifier(object.getString("user_identifier"));
        }
        if (object.has("id")) {
            member.setId(object.getInt("id"));
        }
        if (object.has("image_link")) {
            member.setImageLink(object.getString("image_link"));
        }
        // A nested user.image_link overrides a top-level image_link because it is applied second.
        // optJSONObject returns null when user is absent or is not an object.
        if (object.optJSONObject("user") != null && object.getJSONObject("user").has("image_link")) {
            member.setImageLink(object.getJSONObject("user").getString("image_link"));
        }
        String contactIdentifier = null;
        if (object.has("identifier")) {
            contactIdentifier = object.getString("identifier");
        }
        // A type equal to facebook in any letter case gives FACEBOOK, and any other type gives
        // SERVER. Without a type key, the contact type is left unset.
        if (object.has("type")) {
            String type = object.getString("type");
            if (type.toLowerCase(Locale.getDefault()).equals("facebook")) {
                member.setContactType(CircleMember.MemberTypes.FACEBOOK);
            } else {
                member.setContactType(CircleMember.MemberTypes.SERVER);
            }
        }
        // When phone_numbers is present, the contact becomes SERVER whatever type said. The first
        // number replaces the identifier value: identifier x with phone_numbers [{number: n}] ends
        // with contact identifier n. An empty array keeps the identifier value.
        if (object.has("phone_numbers")) {
            JSONArray jPhones = object.getJSONArray("phone_numbers");
            if (jPhones.length() > 0) {
                contactIdentifier = jPhones.getJSONObject(0).getString("number");
            }
            member.setContactIdentifier(contactIdentifier);
            member.setContactType(CircleMember.MemberTypes.SERVER);
        }
        // Final write of the contact identifier, which is null when neither identifier nor a phone
        // number was found.
        member.setContactIdentifier(contactIdentifier);
        return member;
    }

    /**
     * Builds up to two characters: the first letter of firstName plus the first letter of the
     * trimmed lastName. When lastName is null or empty, the second letter of firstName is used
     * instead. Ann and Lee give AL, Ann and null give An, and null and null give an empty string.
     */
    public static String parseUserInitials(String firstName, String lastName) {
        String result = "";
        if (firstName != null && firstName.length() > 0) {
            result += firstName.charAt(0);
        }
        if (lastName != null && lastName.length() > 0) {
            result += lastName.trim().charAt(0);
        } else if (firstName != null && firstName.length() >= 2) {
            result += firstName.charAt(1);
        }
        return result;
    }

    /**
     * Reads countries.json from assets and keeps only entries whose dial_code is non-null; isNull
     * is also true for an absent key. Results are sorted by CountryModel's natural order. If
     * parsing fails midway, the entries read so far are still sorted and returned.
     */
    public static List<CountryModel> parseCountriesFromJson(Context context) {
        String jCountries = FileUtils.loadFileFromAsset(context, "countries.json");
        List<CountryModel> countries = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(jCountries);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                if (!object.isNull("dial_code")) {
                    CountryModel c = new CountryModel();
                    c.setName(object.getString("name"));
                    c.setPhoneCode(object.getString("dial_code"));
                    countries.add(c);
                }
            }
        } catch (Exception e) {
            Logger.i(TAG, Log.getStackTraceString(e));
        }
        Collections.sort(countries);
        return countries;
    }

    /**
     * Reads one page of a friends response. Each data entry becomes a FACEBOOK member whose name
     * is split by Utils.splitName and whose id becomes the contact identifier. The paging next
     * link, if present, lets the caller fetch the following page. On failure, the members parsed
     * so far are kept and the link stays null.
     */
    public static FacebookFriendsOnePage parseFacebookFriends(String jString) {
        FacebookFriendsOnePage page = new FacebookFriendsOnePage();
        String nextPageLink = null;
        List<CircleMember> members = new ArrayList<>();
        try {
            JSONObject jResult = new JSONObject(jString);
            JSONArray jFriends = jResult.getJSONArray("data");
            for (int i = 0; i < jFriends.length(); i++) {
                JSONObject jFriend = jFriends.getJSONObject(i);
                CircleMember member = new CircleMember();
                Pair<String, String> firstLastName = Utils.splitName(jFriend.getString("name"));
                member.setContactFirstName(firstLastName.first);
                member.setContactLastName(firstLastName.second);
                member.setContactIdentifier(jFriend.getString("id"));
                member.setContactType(CircleMember.MemberTypes.FACEBOOK);
                members.add(member);
            }
            if (jResult.has("paging")) {
                JSONObject jPaging = jResult.getJSONObject("paging");
                if (jPaging.has("next")) {
                    nextPageLink = jPaging.getString("next");
                }
            }
        } catch (Exception e) {
            Logger.i(TAG, Log.getStackTraceString(e));
        }
        page.setMembers(members);
        page.setNextPageLink(nextPageLink);
        return page;
    }

    /**
     * Each group becomes a CircleMember with the group name as first name and the group id as
     * contact identifier; no last name or contact type is set. On failure, the groups parsed so
     * far are returned.
     */
    public static List<CircleMember> parseFacebookGroups(String jString) {
        List<CircleMember> members = new ArrayList<>();
        try {
            JSONObject jResult = new JSONObject(jString);
            JSONArray jData = jResult.getJSONArray("data");
            for (int i = 0; i < jData.length(); i++) {
                CircleMember member = new CircleMember();
                JSONObject jGroup = jData.getJSONObject(i);
                member.setContactFirstName(jGroup.getString("name"));
                member.setContactIdentifier(jGroup.getString("id"));
                members.add(member);
            }
        } catch (Exception e) {
            Logger.i(TAG, Log.getStackTraceString(e));
        }
        return members;
    }

    /**
     * Collects permission and status pairs from data. On failure, the entries parsed so far are
     * returned.
     */
    public static List<FacebookPermissionModel> parseFacebookPermissions(String jString) {
        List<FacebookPermissionModel> result = new ArrayList<>();
        try {
            JSONObject jResult = new JSONObject(jString);
            JSONArray jData = jResult.getJSONArray("data");
            for (int i = 0; i < jData.length(); i++) {
                FacebookPermissionModel permission = new FacebookPermissionModel();
                JSONObject jPermission = jData.getJSONObject(i);
                permission.setPermission(jPermission.getString("permission"));
                permission.setStatus(jPermission.getString("status"));
                result.add(permission);
            }
        } catch (Exception e) {
            Logger.i(TAG, Log.getStackTraceString(e));
        }
        return result;
    }

    /**
     * Returns null when there is no answer, no status code, or the code is 200. Otherwise it
     * returns an ErrorMessageResult holding only the code: (404, body) gives code 404, and the
     * body is never read.
     */
    public static ErrorMessageResult parseError(Pair<Integer,String> answer) {
        ErrorMessageResult result = null;
        if (answer != null && answer.first != null && answer.first != 200) {
            result = new ErrorMessageResult();
            result.setResultCode(answer.first);
        }
        return result;
    }

    /**
     * name is required, while login_token and device_identifier are optional.
     */
    public static DeviceModel parseDevice(JSONObject jDevice) throws JSONException {
        DeviceModel device = new DeviceModel();
        device.setName(jDevice.getString("name"));
        if (jDevice.has("login_token")) {
            device.setDeviceToken(jDevice.getString("login_token"));
        }
        if (jDevice.has("device_identifier")) {
            device.setDeviceUniqueId(jDevice.getString("device_identifier"));
        }
        return device;
    }

}
