/*
 * Wraps the ORTA server's JSON-over-HTTPS API for a paired device. Public methods check their
 * arguments, build a JSON body and a path (mostly through groupEndpoint), and send it through
 * authorizedRequest. That method requires a trusted origin and a non-blank device token before it
 * delegates to request. request makes one HTTP exchange, reads at most 256 KiB of the reply and
 * turns any status other than the caller's expected one into an ApiException. The parse methods
 * then check the reply field by field and build immutable value classes, rejecting the whole reply
 * if any item is malformed. No state is kept between calls.
 */
package de.soldazo.orta;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OrtaApi {
    /**
     * Only static members exist, so construction is blocked.
     */
    private OrtaApi() {}

    /**
     * Returns null when the server reports no meeting point ("meetingPoint" is JSON null). Every
     * failure, including the validation exceptions thrown inside the try, is rewrapped as one
     * IllegalArgumentException with the cause attached.
     */
    public static MeetingPoint parseMeetingPointResponse(String body) {
        try {
            Object raw = new JSONObject(body).get("meetingPoint");
            if (raw == JSONObject.NULL) return null;
            JSONObject item = (JSONObject) raw;
            String groupId = requiredText(item, "groupId");
            String creator = requiredText(item, "creatorDeviceId");
            // Unlike groupId and the creator, the name is neither trimmed nor required to be
            // non-blank; an empty string passes, and only non-strings or names over 80 chars fail.
            Object rawName = item.get("name");
            if (!(rawName instanceof String)||((String)rawName).length()>80) throw new IllegalArgumentException("Ungültiger Name.");
            // The instanceof checks come before getDouble so that a JSON string such as "48.1",
            // which getDouble could still parse, is rejected rather than silently converted.
            if (!(item.get("latitude") instanceof Number) || !(item.get("longitude") instanceof Number)) throw new IllegalArgumentException("Ungültige Koordinaten.");
            double latitude = item.getDouble("latitude");
            double longitude = item.getDouble("longitude");
            NavigationUrl.validate(latitude, longitude);
            // Only a positive timestamp is accepted; unlike location timestamps there is no upper
            // bound against the current time.
            long updated = item.getLong("updatedAtMs");
            if (updated <= 0) throw new IllegalArgumentException("Ungültige Änderungszeit.");
            return new MeetingPoint(groupId, (String)rawName, creator, latitude, longitude, updated);
        } catch (Exception e) { throw new IllegalArgumentException("Ungültiger Treffpunkt vom ORTA-Server.", e); }
    }

    /**
     * Accepts only a JSON string whose trimmed form is non-empty, but returns it untrimmed; a
     * number, boolean or null fails with IllegalArgumentException naming the field, and a missing
     * key throws JSONException from get.
     */
    private static String requiredText(JSONObject item, String name) throws org.json.JSONException {
        Object raw=item.get(name);
        if(!(raw instanceof String)||((String)raw).trim().isEmpty())throw new IllegalArgumentException("Ungültiges Feld: "+name);
        return (String)raw;
    }

    /**
     * Builds the POST body for setMeetingPoint after checking the coordinates the same way
     * incoming ones are checked.
     */
    public static JSONObject meetingPointPayload(double latitude, double longitude, String name) {
        NavigationUrl.validate(latitude, longitude);
        // The length limit applies to the trimmed name, but the control-character test scans the
        // untrimmed one, so a leading tab or newline is rejected even though trimming would drop
        // it. An empty or all-space name passes and is sent as "".
        if (name == null || name.trim().length()>80 || name.chars().anyMatch(c->c<32)) throw new IllegalArgumentException("Name: höchstens 80 Zeichen ohne Steuerzeichen.");
        try { return new JSONObject().put("latitude", latitude).put("longitude", longitude).put("name", name.trim()); }
        catch (Exception e) { throw new IllegalArgumentException("Ungültiger Treffpunkt.", e); }
    }

    public static MeetingPoint getMeetingPoint(String origin, String token, String group) throws IOException {
        // The response's groupId is compared with the exact group argument, while groupEndpoint
        // trims it; a group passed with surrounding spaces therefore fails this check even for a
        // correct reply.
        MeetingPoint meetingPoint = parseMeetingPointResponse(authorizedRequest(origin, "GET", groupEndpoint(group, "meeting-point"), token, null, 200));
        if(meetingPoint!=null&&!group.equals(meetingPoint.groupId))throw new IOException("Treffpunkt gehört nicht zur ausgewählten Gruppe.");
        return meetingPoint;
    }

    public static void setMeetingPoint(String origin, String token, String groupId, double latitude, double longitude, String name) throws IOException {
        authorizedRequest(origin, "POST", groupEndpoint(groupId, "meeting-point"), token, meetingPointPayload(latitude, longitude, name), 200);
    }

    public static void deleteMeetingPoint(String origin, String token, String groupId) throws IOException {
        // Deleting expects 204 No Content, so any other status, including 200, becomes an
        // ApiException.
        authorizedRequest(origin, "DELETE", groupEndpoint(groupId, "meeting-point"), token, null, 204);
    }


    /**
     * Only the statuses "pending" and "approved" are accepted; both fields are trimmed, and a
     * missing field defaults to "" and so fails.
     */
    public static JoinRequest parseJoinRequestResponse(String body) {
        try {
            JSONObject item = new JSONObject(body);
            String groupId = item.optString("groupId", "").trim();
            String status = item.optString("status", "").trim();
            if (groupId.isEmpty() || !("pending".equals(status) || "approved".equals(status))) {
                throw new IllegalArgumentException("The ORTA server returned an incomplete join request.");
            }
            return new JoinRequest(groupId, status);
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("The ORTA server returned invalid join-request data.", e);
        }
    }

    public static JSONObject joinRequestPayload(String code) {
        // A null code becomes "" and is trimmed, so " 012345 " is sent as "012345". The regex \d
        // matches only ASCII 0-9 here, so exactly six such digits are required.
        String value = code == null ? "" : code.trim();
        if (!value.matches("\\d{6}")) {
            throw new IllegalArgumentException("The group code must contain exactly six digits.");
        }
        try {
            return new JSONObject().put("code", value);
        } catch (Exception e) {
            throw new IllegalStateException("Could not prepare the join request.", e);
        }
    }


    public static JSONObject pendingJoinRequestDecisionPayload(boolean approve) {
        try {
            return new JSONObject().put("approve", approve);
        } catch (Exception e) {
            throw new IllegalStateException("Could not prepare the join-request decision.", e);
        }
    }

    /**
     * An empty "requests" array yields an empty result; any bad item rejects the whole list rather
     * than skipping it.
     */
    public static PendingJoinRequest[] parsePendingJoinRequestsResponse(String body) {
        try {
            JSONArray items = new JSONObject(body).getJSONArray("requests");
            PendingJoinRequest[] requests = new PendingJoinRequest[items.length()];
            for (int index = 0; index < items.length(); index++) {
                JSONObject item = items.getJSONObject(index);
                String deviceId = requiredText(item, "deviceId");
                String displayName = requiredText(item, "displayName");
                // requiredText has already thrown for blank values, so this branch only adds a
                // second guard with the incomplete-request message.
                if (deviceId.isEmpty() || displayName.isEmpty()) {
                    throw new IllegalArgumentException("The ORTA server returned an incomplete join request.");
                }
                requests[index] = new PendingJoinRequest(deviceId, displayName);
            }
            return requests;
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("The ORTA server returned invalid pending join requests.", e);
        }
    }

    public static LocationSnapshot[] parseLocationsResponse(String body) {
        try {
            // Each item is fully validated before it is stored, so the array is either complete or
            // the call throws.
            JSONArray items = new JSONObject(body).getJSONArray("locations");
            LocationSnapshot[] locations = new LocationSnapshot[items.length()];
            for(int index=0; index<items.length(); index++) {
                JSONObject item = items.getJSONObject(index);
                String deviceId = requiredText(item, "deviceId");
                String displayName = requiredText(item, "displayName");
                if(deviceId.isEmpty() || displayName.isEmpty()
                        || !item.has("latitude") || !item.has("longitude") || !item.has("updatedAtMs")) {
                    throw new IllegalArgumentException("The ORTA server returned an incomplete location.");
                }
                if(!(item.get("latitude") instanceof Number)||!(item.get("longitude") instanceof Number))throw new IllegalArgumentException("Numerische Koordinaten erforderlich.");
                NavigationUrl.validate(item.getDouble("latitude"), item.getDouble("longitude"));
                // The timestamp must be positive and at most 30 seconds past this device's clock;
                // with a local time of 1_000_000 ms, 1_030_000 passes and 1_030_001 is rejected.
                if(!(item.get("updatedAtMs") instanceof Number)||item.getLong("updatedAtMs")<=0||item.getLong("updatedAtMs")>System.currentTimeMillis()+30_000)throw new IllegalArgumentException("Ungültiger Standortzeitstempel.");
                // isNull is true both for a missing key and for JSON null, so accuracy is
                // optional. A present value must be a JSON number, finite and not negative: 0
                // passes, -1 or a numeric string fails.
                Double accuracy = item.isNull("accuracyM") ? null : item.getDouble("accuracyM");
                if(accuracy != null && (!(item.get("accuracyM") instanceof Number) || !Double.isFinite(accuracy) || accuracy < 0)) {
                    throw new IllegalArgumentException("Ungültige Genauigkeit.");
                }
                locations[index] = new LocationSnapshot(deviceId, displayName, item.getDouble("latitude"),
                        item.getDouble("longitude"), accuracy, item.getLong("updatedAtMs"));
            }
            return locations;
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("The ORTA server returned invalid location data.", e);
        }
    }


    /** Parses the group returned after a group is created; the creating device owns it. */
    public static Group parseCreatedGroupResponse(String body) {
        try {
            JSONObject item = new JSONObject(body);
            // optString with a default of "" plus trim means a missing, null or all-space field
            // ends up empty and is rejected below.
            String groupId = item.optString("groupId", "").trim();
            String name = item.optString("name", "").trim();
            if (groupId.isEmpty() || name.isEmpty()) {
                throw new IllegalArgumentException("The ORTA server returned an incomplete group.");
            }
            // The three-argument Group constructor leaves isPair false, the creator fields null
            // and membershipEpoch at -1.
            return new Group(groupId, name, true);
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("The ORTA server returned invalid group data.", e);
        }
    }

    /** Parses the group list, validating the optional creator and membership fields. */
    public static Group[] parseGroupsResponse(String body) {
        try {
            JSONArray items = new JSONObject(body).getJSONArray("groups");
            Group[] groups = new Group[items.length()];
            for (int index = 0; index < items.length(); index++) {
                JSONObject item = items.getJSONObject(index);
                String groupId = item.optString("groupId", "").trim();
                String name = item.optString("name", "").trim();
                if (groupId.isEmpty() || name.isEmpty()) {
                    throw new IllegalArgumentException("The ORTA server returned an incomplete group.");
                }
                // opt returns Java null for a missing key and JSONObject.NULL for an explicit JSON
                // null; the two checks below treat both as absent for the creator fields.
                Object creator=item.opt("creatorDeviceId"),creatorName=item.opt("creatorName"),epoch=item.opt("membershipEpoch");
                // A present creator id must be 1 to 80 characters from letters, digits, underscore
                // and hyphen.
                if(creator!=null&&creator!=JSONObject.NULL&&(!(creator instanceof String)||!((String)creator).matches("[A-Za-z0-9_-]{1,80}")))throw new IllegalArgumentException("Ungültige Erstelleridentität.");
                if(creatorName!=null&&creatorName!=JSONObject.NULL&&(!(creatorName instanceof String)||((String)creatorName).length()>80))throw new IllegalArgumentException("Ungültiger Erstellername.");
                // Reads as (not Integer and not Long) or negative, so a fraction, a string, a
                // negative number or an explicit JSON null all fail. Only a missing key is
                // allowed, and it becomes -1 in the constructor call below.
                if(epoch!=null&&(!(epoch instanceof Integer)&&!(epoch instanceof Long)||((Number)epoch).longValue()<0))throw new IllegalArgumentException("Ungültige Mitgliedschaft.");
                // isOwner and isPair default to false when missing or not booleans; non-string
                // creator values were rejected above, so the instanceof tests here only map
                // absence to null.
                groups[index] = new Group(groupId, name, item.optBoolean("isOwner", false),item.optBoolean("isPair",false),creator instanceof String?(String)creator:null,creatorName instanceof String?(String)creatorName:null,epoch instanceof Number?((Number)epoch).longValue():-1);
            }
            return groups;
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("The ORTA server returned invalid group data.", e);
        }
    }


    /** Parses a complete device identity from the pairing response. */
    public static String[] parsePairingResponse(String body) {
        try {
            JSONObject item = new JSONObject(body);
            // The result is a two-element array, device id then token, which pair unpacks by
            // position.
            String deviceId = item.optString("deviceId", "").trim();
            String token = item.optString("deviceToken", "").trim();
            if (deviceId.isEmpty() || token.isEmpty()) {
                throw new IllegalArgumentException("The ORTA server did not return a complete device identity.");
            }
            return new String[] {deviceId, token};
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("The ORTA server returned invalid pairing data.", e);
        }
    }

    /** Completes the six-digit pairing challenge against the trusted ORTA origin. */
    public static PairingResult pair(String origin, String pairingCode, String deviceName) throws IOException {
        // pair calls request directly instead of authorizedRequest, because no token exists yet,
        // so it checks the origin here itself.
        if (!OrtaServerUrl.isTrustedOrigin(origin)) throw new IOException("Nur https://orta-server.example ist als ORTA-Server zugelassen.");
        // pairingCode and deviceName are dereferenced without null checks, so callers must pass
        // non-null values.
        if (!pairingCode.matches("\\d{6}")) {
             throw new IOException("The pairing code must contain exactly six digits.");
        }
        if (deviceName.trim().isEmpty()) throw new IOException("A device name is required.");
        JSONObject body;
        try {
            body = new JSONObject().put("pairingCode", pairingCode).put("displayName", deviceName.trim());
        } catch (Exception e) {
            throw new IOException("Could not prepare device pairing.", e);
        }
        // The null token means no Authorization header is sent, and only 201 Created is accepted.
        String response = request(origin, "POST", "/v1/devices/pair", null, body, 201);
        String[] identity = parsePairingResponse(response);
        return new PairingResult(identity[0], identity[1]);
    }

    /**
     * Example: groupEndpoint(" g1 ", "requests") returns "/v1/groups/g1/requests". The id must be
     * non-empty and use only letters, digits, "_" and "-"; the action only needs to be non-blank
     * and free of "/".
     */
    public static String groupEndpoint(String groupId, String action) {
        String identity = groupId == null ? "" : groupId.trim();
        if (!identity.matches("[A-Za-z0-9_-]+")) throw new IllegalArgumentException("A group identity is required.");
        String operation = action == null ? "" : action.trim();
        if (operation.isEmpty() || operation.contains("/")) throw new IllegalArgumentException("A group action is required.");
        return "/v1/groups/" + identity + "/" + operation;
    }

    /**
     * The device id is trimmed and checked only for emptiness and "/", not against the id pattern;
     * for group "g1" and device "d7" the result is "/v1/groups/g1/requests/d7/approve". The
     * approve flag in the body, not the path, carries the decision.
     */
    public static String pendingJoinRequestDecisionEndpoint(String groupId, String deviceId) {
        String member = deviceId == null ? "" : deviceId.trim();
        if (member.isEmpty() || member.contains("/")) {
            throw new IllegalArgumentException("A pending member identity is required.");
        }
        return groupEndpoint(groupId, "requests") + "/" + member + "/approve";
    }



    /**
     * The returned invite has been checked to have type "person", a six-digit code, an expiry
     * later than the local clock and pattern-safe inviteId and groupId. Field-format failures from
     * requiredText and safeId surface as IllegalArgumentException; only JSONException is turned
     * into IOException.
     */
    public static JSONObject createPersonInvite(String origin,String token)throws IOException{try{JSONObject invite=new JSONObject(authorizedRequest(origin,"POST","/v1/person-invites",token,new JSONObject(),201));if(!"person".equals(requiredText(invite,"type"))||!requiredText(invite,"code").matches("[0-9]{6}")||invite.getLong("expiresAtMs")<=System.currentTimeMillis())throw new IOException("Ungültige Personeneinladung.");safeId(requiredText(invite,"inviteId"));safeId(requiredText(invite,"groupId"));return invite;}catch(JSONException e){throw new IOException("Ungültige Personeneinladung.",e);}}
    /**
     * The status reply is returned as parsed JSON without field checks; the inviteId must pass
     * safeId before it is put into the path.
     */
    public static JSONObject personInviteStatus(String origin,String token,String inviteId)throws IOException{try{return new JSONObject(authorizedRequest(origin,"GET","/v1/person-invites/"+safeId(inviteId),token,null,200));}catch(JSONException e){throw new IOException("Einladung nicht bestätigt.",e);}}
    /**
     * Every person is checked before the array is returned. The seen set makes a repeated deviceId
     * fail, because add returns false on a duplicate. Names over 80 characters, a non-boolean
     * canApprove or a status other than pending or approved also reject the whole list.
     */
    public static JSONArray listPeople(String origin,String token)throws IOException{try{JSONArray people=new JSONObject(authorizedRequest(origin,"GET","/v1/people",token,null,200)).getJSONArray("people");Set<String>seen=new HashSet<>();for(int i=0;i<people.length();i++){JSONObject person=people.getJSONObject(i);safeId(requiredText(person,"groupId"));String id=safeId(requiredText(person,"deviceId"));String name=requiredText(person,"displayName"),status=requiredText(person,"status");if(!seen.add(id)||name.length()>80||!(person.get("canApprove") instanceof Boolean)||!("pending".equals(status)||"approved".equals(status)))throw new IOException("Ungültige Personenliste.");}return people;}catch(JSONException e){throw new IOException("Ungültige Personenliste.",e);}}
    public static void removePerson(String origin,String token,String id)throws IOException{authorizedRequest(origin,"DELETE","/v1/people/"+safeId(id),token,null,204);}
    public static void cancelPersonInvite(String origin,String token,String id)throws IOException{authorizedRequest(origin,"DELETE","/v1/person-invites/"+safeId(id),token,null,204);}
    /**
     * The result of PersonInviteLink.forCode is discarded, so the call matters only for any
     * exception it throws before the request is sent; joinRequestPayload then enforces the
     * six-digit format.
     */
    public static JoinRequest requestPerson(String origin,String token,String code)throws IOException{PersonInviteLink.forCode(code);return parseJoinRequestResponse(authorizedRequest(origin,"POST","/v1/person-requests",token,joinRequestPayload(code),201));}
    public static Group[] listGroups(String origin, String token) throws IOException {
        return parseGroupsResponse(authorizedRequest(origin, "GET", "/v1/groups", token, null, 200));
    }

    public static void deleteGroup(String origin,String token,String groupId)throws IOException{
        // The path is built with safeId directly instead of groupEndpoint, so the id is not
        // trimmed and must already match the id pattern exactly.
        authorizedRequest(origin,"DELETE","/v1/groups/"+safeId(groupId),token,null,204);
    }
    /**
     * A negative epoch is the -1 that parseGroupsResponse stores when the server sent none; the
     * caller must reload the group list instead of sending it. The epoch becomes the last path
     * segment, e.g. "/v1/groups/g1/membership/3".
     */
    public static void leaveGroup(String origin,String token,String groupId,long epoch)throws IOException{if(epoch<0)throw new IOException("Mitgliedschaft zuerst neu laden.");authorizedRequest(origin,"DELETE",groupEndpoint(groupId,"membership")+"/"+epoch,token,null,204);} 
    /**
     * The reply must echo the requested group id exactly and name one of four known states,
     * otherwise IOException is thrown. That exception is thrown inside the try but is not a
     * JSONException, so it reaches the caller unchanged.
     */
    public static String groupLifecycle(String origin,String token,String groupId)throws IOException{try{JSONObject lifecycle=new JSONObject(authorizedRequest(origin,"GET",groupEndpoint(groupId,"lifecycle"),token,null,200));if(!groupId.equals(lifecycle.getString("groupId")))throw new IOException("Falsche Gruppe.");String state=lifecycle.getString("state");if(Arrays.asList("deleted","left","member","pending").contains(state))return state;throw new IOException("Unbekannter Zustand.");}catch(JSONException e){throw new IOException("Änderung nicht bestätigt.",e);}}


    /** Submits a six-digit group code; the response status is either pending or approved. */
    public static JoinRequest submitJoinRequest(String origin, String token, String code) throws IOException {
        // joinRequestPayload validates the code before any connection is opened.
        return parseJoinRequestResponse(authorizedRequest(origin, "POST", "/v1/join-requests", token, joinRequestPayload(code), 201));
    }


    public static PendingJoinRequest[] listPendingJoinRequests(String origin, String token, String groupId) throws IOException {
        return parsePendingJoinRequestsResponse(authorizedRequest(
                origin, "GET", groupEndpoint(groupId, "requests"), token, null, 200));
    }


    /**
     * Success is 204 with no body, so nothing is parsed.
     */
    public static void decidePendingJoinRequest(String origin, String token, String groupId, String deviceId, boolean approve) throws IOException {
        authorizedRequest(origin, "POST", pendingJoinRequestDecisionEndpoint(groupId, deviceId), token,
                pendingJoinRequestDecisionPayload(approve), 204);
    }

    /** Creates a group using the paired device's access token, without a request identity. */
    public static Group createGroup(String origin, String token, String name) throws IOException {
        return createGroup(origin, token, name, null);
    }

    /**
     * requestId must be exactly 32 lowercase hex characters when given; null omits it from the
     * body. The IllegalArgumentException for a bad id is caught by the surrounding catch and
     * reaches the caller as IOException.
     */
    public static Group createGroup(String origin, String token, String name, String requestId) throws IOException {
        String trimmed = name == null ? "" : name.trim();
        if (trimmed.isEmpty()) throw new IOException("A group name is required.");
        JSONObject body = new JSONObject();
        try { body.put("name", trimmed); if(requestId!=null){if(!requestId.matches("[0-9a-f]{32}"))throw new IllegalArgumentException("Invalid request identity");body.put("requestId", requestId);} }
        catch (Exception e) { throw new IOException("Could not prepare group creation.", e); }
        // The created group is always marked as owned by this device.
        return parseCreatedGroupResponse(authorizedRequest(origin, "POST", "/v1/groups", token, body, 201));
    }

    public static JSONObject createGroupInvitation(String origin, String token, String groupId) throws IOException {
        // An empty JSON object is sent as the body, so a Content-Type header and zero-field
        // payload go out; the reply is returned unchecked.
        try{return new JSONObject(authorizedRequest(origin,"POST",groupEndpoint(groupId,"invitations"),token,new JSONObject(),201));}catch(JSONException e){throw new IOException("Ungültige Einladung.",e);}
    }
    public static JSONArray groupInvitations(String origin,String token,String groupId)throws IOException{try{return new JSONObject(authorizedRequest(origin,"GET",groupEndpoint(groupId,"invitations"),token,null,200)).getJSONArray("invitations");}catch(JSONException e){throw new IOException("Ungültige Einladungen.",e);}}
    /**
     * Only invitationId is checked here with safeId; groupId goes through groupEndpoint.
     */
    public static void disableGroupInvitation(String origin,String token,String groupId,String invitationId)throws IOException{authorizedRequest(origin,"DELETE",groupEndpoint(groupId,"invitations")+"/"+safeId(invitationId),token,null,204);}
    /**
     * The value returned by GroupInvitation.parse is sent as invitationToken; displayName is sent
     * as given, neither trimmed nor checked. Only the deviceId from the reply is returned, and it
     * must be a non-blank string.
     */
    public static String enrollWithInvitation(String origin,String deviceToken,String invitation,String displayName)throws IOException{try{JSONObject response=new JSONObject(authorizedRequest(origin,"POST","/v1/invitation-enrollment",deviceToken,new JSONObject().put("invitationToken",GroupInvitation.parse(invitation)).put("displayName",displayName),201));return requiredText(response,"deviceId");}catch(JSONException e){throw new IOException("Gerätekennung nicht bestätigt.",e);}}
    public static JoinRequest joinInvitation(String origin,String token,String invitation)throws IOException{try{return parseJoinRequestResponse(authorizedRequest(origin,"POST","/v1/invitation-joins",token,new JSONObject().put("invitationToken",GroupInvitation.parse(invitation)),201));}catch(JSONException e){throw new IOException("Beitritt nicht bestätigt.",e);}}

    /**
     * A null expiry or use limit is sent as explicit JSON null rather than being left out of the
     * body.
     */
    public static JSONObject createInvite(String origin,String token,String groupId,String label,Long expires,Integer uses)throws IOException{try{return new JSONObject(authorizedRequest(origin,"POST",groupEndpoint(groupId,"codes"),token,new JSONObject().put("label",label).put("expiresAtMs",expires==null?JSONObject.NULL:expires).put("maxUses",uses==null?JSONObject.NULL:uses),201));}catch(JSONException e){throw new IOException("Ungültige Einladung.",e);}}
    public static JSONArray listCodes(String origin,String token,String groupId)throws IOException{try{return new JSONObject(authorizedRequest(origin,"GET",groupEndpoint(groupId,"codes"),token,null,200)).getJSONArray("codes");}catch(JSONException e){throw new IOException("Ungültige Code-Liste.",e);}}
    public static JSONArray listMembers(String origin,String token,String groupId)throws IOException{try{return new JSONObject(authorizedRequest(origin,"GET",groupEndpoint(groupId,"members"),token,null,200)).getJSONArray("members");}catch(JSONException e){throw new IOException("Ungültige Mitgliederliste.",e);}}
    public static void disableCode(String origin,String token,String groupId,String id)throws IOException{authorizedRequest(origin,"DELETE",groupEndpoint(groupId,"codes")+"/"+safeId(id),token,null,204);}
    public static void removeMember(String origin,String token,String groupId,String deviceId)throws IOException{authorizedRequest(origin,"DELETE",groupEndpoint(groupId,"members")+"/"+safeId(deviceId),token,null,204);}
    /**
     * Shared guard for every id placed into a path: rejects null, empty and anything outside
     * letters, digits, "_" and "-", so no value can add a "/" or a query.
     */
    private static String safeId(String value){if(value==null||!value.matches("[A-Za-z0-9_-]+"))throw new IllegalArgumentException("Ungültige Kennung.");return value;}

    public static JSONObject getShare(String origin,String token,String groupId)throws IOException{
        try{JSONObject share=new JSONObject(authorizedRequest(origin,"GET",groupEndpoint(groupId,"share"),token,null,200));
            // enabled must be a JSON boolean and expiresAtMs must be missing, null or numeric.
            // This check throws IllegalArgumentException, which the JSONException catch does not
            // turn into IOException.
            if(!(share.get("enabled") instanceof Boolean)||!(share.isNull("expiresAtMs")||share.get("expiresAtMs") instanceof Number))throw new IllegalArgumentException("Ungültige Freigabe.");
            return share;}catch(JSONException e){throw new IOException("Ungültige Freigabe.",e);} }

    /**
     * Coordinates are checked before any connection; a null accuracy is sent as JSON null, and
     * only 204 counts as success.
     */
    public static void uploadLocation(String origin,String token,String group,double latitude,double longitude,Double accuracyM,long recordedAtMs)throws IOException{NavigationUrl.validate(latitude,longitude);try{authorizedRequest(origin,"POST",groupEndpoint(group,"location"),token,new JSONObject().put("latitude",latitude).put("longitude",longitude).put("accuracyM",accuracyM==null?JSONObject.NULL:accuracyM).put("recordedAtMs",recordedAtMs),204);}catch(JSONException e){throw new IOException("Ungültiger Standort.",e);}}
    /**
     * This overload sends no revision, unlike the one below that carries an expected revision.
     */
    public static void setShare(String origin,String token,String groupId,boolean enabled,Long expiresAtMs)throws IOException{
        JSONObject body = new JSONObject();try{body.put("enabled", enabled);body.put("expiresAtMs", expiresAtMs == null ? JSONObject.NULL : expiresAtMs);}
        catch(Exception e){throw new IOException("Could not prepare the location-sharing update.",e);}authorizedRequest(origin,"POST",groupEndpoint(groupId,"share"),token,body,204);}

    /** Updates location sharing together with the expected revision. */
    public static void setShare(String origin,String token,String groupId,boolean enabled,Long expiresAtMs,long expectedRevision)throws IOException{
        // 9_007_199_254_740_991 is 2^53-1, the largest integer a JSON number keeps exactly as a
        // double; revisions must be at least 1 and no larger than that.
        if(expectedRevision<1||expectedRevision>9_007_199_254_740_991L)throw new IOException("Ungültige Freigabe-Revision.");
        try{authorizedRequest(origin,"POST",groupEndpoint(groupId,"share"),token,new JSONObject().put("enabled",enabled).put("expiresAtMs",expiresAtMs==null?JSONObject.NULL:expiresAtMs).put("revision",expectedRevision),204);}catch(JSONException e){throw new IOException("Ungültige Freigabe.",e);}}
    /**
     * Reads the server's revision, which must be an integral JSON number between 0 and 2^53-1. A
     * missing or non-integral field is reported as the server lacking ordered sharing. A read
     * value of 0 passes here, but setShare needs at least 1.
     */
    static long shareRevision(JSONObject object)throws IOException{Object raw=object.opt("revision");if(!(raw instanceof Integer||raw instanceof Long))throw new IOException("Server unterstützt geordnete Freigaben nicht.");long revision=((Number)raw).longValue();if(revision<0||revision>9_007_199_254_740_991L)throw new IOException("Ungültige Server-Revision.");return revision;}

    public static LocationSnapshot[] listLocations(String origin,String token,String groupId)throws IOException{return parseLocationsResponse(authorizedRequest(origin,"GET",groupEndpoint(groupId,"locations"),token,null,200));}

    /**
     * Gate for every call that needs a device credential: the origin must be trusted and the token
     * non-blank. The token is trimmed before it is put into the Bearer header.
     */
    static String authorizedRequest(
            String origin, String method, String path, String token, JSONObject body, int expectedStatus)
            throws IOException {
        if (!OrtaServerUrl.isTrustedOrigin(origin))
            throw new IOException("Nur https://orta-server.example ist als ORTA-Server zugelassen.");
        if (token == null || token.trim().isEmpty()) throw new IOException("A paired device credential is required.");
        return request(origin, method, path, token.trim(), body, expectedStatus);
    }

    /**
     * Reads Retry-After only as 1 to 9 digits and clamps it to 1..300 seconds: "600" gives 300,
     * "0" gives 1. A missing header, an HTTP date or a longer number gives the default 30.
     */
    private static int retryDelay(String header){return header!=null&&header.matches("[0-9]{1,9}")?Math.max(1,Math.min(300,Integer.parseInt(header))):30;}
    private static String request(
            String origin, String method, String path, String token, JSONObject body, int expectedStatus) throws IOException {
        // Repeats the origin check because pair reaches this method without authorizedRequest.
        if (!OrtaServerUrl.isTrustedOrigin(origin)) throw new IOException("Nicht zugelassener ORTA-Server.");
        // The URL is always built from the fixed HTTPS host plus path; the origin argument only
        // passes the check above and is not used to build the URL.
        HttpURLConnection connection = openConnection(new URL("https://orta-server.example" + path));
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(10_000);
            // With redirects off, a 3xx reply stays the final status and becomes an ApiException
            // with the redirect message below.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                // The exact byte count is set before the stream is opened, so the body is sent
                // with a Content-Length instead of being buffered or chunked.
                connection.setFixedLengthStreamingMode(bytes.length);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
            }
            int status = connection.getResponseCode();
            // The body is read from the error stream for non-2xx statuses and from the input
            // stream otherwise. It is always read, and capped, even when the status is then
            // rejected.
            String response = readFully(status>=200&&status<300?connection.getInputStream():connection.getErrorStream());
            // Only 429 and 5xx get a retry delay from Retry-After; every other unexpected status,
            // including a different 2xx, gets 0.
            if (status != expectedStatus) throw new ApiException(status,status==429||status>=500&&status<=599?retryDelay(connection.getHeaderField("Retry-After")):0);
            return response;
        }
        finally { connection.disconnect(); }
    }

    /**
     * Every connection in this class is opened through this single method.
     */
    static HttpURLConnection openConnection(URL url) throws IOException { return (HttpURLConnection) url.openConnection(); }
    private static String readFully(InputStream input) throws IOException {
        // getErrorStream can return null when there is no error body, which is read as an empty
        // response.
        if (input == null) return "";
        try (InputStream source=input;
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[1024];
            for (int count; (count = source.read(buffer)) != -1; ) {
                // The limit is checked before each write. With 262_000 bytes stored and a
                // 1024-byte read, only 144 bytes of the 262_144 limit remain, so it throws rather
                // than going over.
                if (count > 256 * 1024 - output.size()) throw new IOException("ORTA-Antwort überschreitet 256 KiB.");
                output.write(buffer, 0, count);
            }
            return output.toString(StandardCharsets.UTF_8.name());
        }
    }

    /**
     * Immutable group entry; membershipEpoch is -1 when the server sent none, which leaveGroup
     * refuses.
     */
    public static final class Group {
        public final String groupId;
        public final String name;
        public final boolean isOwner,isPair;
        public final String creatorDeviceId;
        public final String creatorName;
        public final long membershipEpoch;

        /**
         * Used for a newly created group: not a pair group, and no creator details or epoch.
         */
        Group(String groupId, String name, boolean isOwner) {
            this(groupId, name, isOwner, false);
        }

        Group(String groupId, String name, boolean isOwner,boolean isPair) {
            this(groupId, name, isOwner,isPair,null,null,-1);
        }

        Group(String groupId, String name, boolean isOwner,boolean isPair,String creatorDeviceId,String creatorName,long membershipEpoch) {
            this.groupId=groupId;this.name=name;this.isOwner=isOwner;this.isPair=isPair;this.creatorDeviceId=creatorDeviceId;this.creatorName=creatorName;this.membershipEpoch=membershipEpoch;
        }

        /**
         * Returns the "by you" text when the creator id equals the given device id; otherwise it
         * uses a non-blank creatorName, and otherwise a "name not available" text.
         */
        String creatorLabel(String deviceId) {
            if(creatorDeviceId!=null&&creatorDeviceId.equals(deviceId))return "Erstellt von dir";
            if(creatorName!=null&&!creatorName.trim().isEmpty())return "Erstellt von "+creatorName;
            return "Erstellt von: Name nicht verfügbar";
        }

        /**
         * Example: a group named "Team" created by this device gives "Team · Erstellt von dir".
         */
        String choiceLabel(String deviceId) {
            return name+" · "+creatorLabel(deviceId);
        }
    }

    /**
     * status is either "pending" or "approved", as enforced by parseJoinRequestResponse.
     */
    public static final class JoinRequest {
        public final String groupId;
        public final String status;
        JoinRequest(String groupId, String status) { this.groupId = groupId; this.status = status; }
    }


    public static final class PendingJoinRequest {
        public final String deviceId;
        public final String displayName;

        PendingJoinRequest(String deviceId, String displayName) {
            this.deviceId = deviceId;
            this.displayName = displayName;
        }
    }


    /**
     * accuracyM is null when the server sent no accuracy; otherwise it is finite and not negative.
     */
    public static final class LocationSnapshot {
        public final String deviceId;
        public final String displayName;
        public final double latitude;
        public final double longitude;
        public final Double accuracyM;
        public final long updatedAtMs;

        LocationSnapshot(String deviceId, String displayName, double latitude, double longitude,
                         Double accuracyM, long updatedAtMs) {
            this.deviceId = deviceId;
            this.displayName = displayName;
            this.latitude = latitude;
            this.longitude = longitude;
            this.accuracyM = accuracyM;
            this.updatedAtMs = updatedAtMs;
        }
    }

    /**
     * Built only by parseMeetingPointResponse after the coordinates are checked and the timestamp
     * is confirmed positive.
     */
    public static final class MeetingPoint {
        public final String groupId,name,creatorDeviceId;
        public final double latitude,longitude;
        public final long updatedAtMs;
        MeetingPoint(String groupId,String name,String creatorDeviceId,double latitude,double longitude,long updatedAtMs){this.groupId=groupId;this.name=name;this.creatorDeviceId=creatorDeviceId;this.latitude=latitude;this.longitude=longitude;this.updatedAtMs=updatedAtMs;}
    }

    public static final class PairingResult {
        public final String deviceId;
        public final String deviceToken;

        PairingResult(String deviceId, String deviceToken) {
            this.deviceId = deviceId;
            this.deviceToken = deviceToken;
        }
    }

    /**
     * Thrown by request for any unexpected status; the private constructor means no other code
     * creates it. retryAfterSeconds is 0 unless the status is 429 or 5xx.
     */
    public static final class ApiException extends IOException {
        public final int statusCode;
        public final int retryAfterSeconds;
        /**
         * The message depends on the status range, 429, 5xx, 3xx or any other. Only the first two
         * include the retry delay, and they say the call is not retried automatically, which
         * matches request having no retry loop.
         */
        private ApiException(int status,int retry){super(status==429?"ORTA ist ausgelastet (HTTP 429). Nach "+retry+" Sekunden erneut versuchen; keine automatische Wiederholung.":status>=500&&status<=599?"ORTA vorübergehend nicht verfügbar (HTTP "+status+"). Nach "+retry+" Sekunden erneut prüfen; keine automatische Wiederholung.":status>=300&&status<=399?"ORTA-Weiterleitung verweigert (HTTP "+status+").":"ORTA-Anfrage abgelehnt (HTTP "+status+").");statusCode=status;retryAfterSeconds=retry;}
    }
}
