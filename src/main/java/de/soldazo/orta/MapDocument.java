/*
 * Builds the data and the fixed page for a Leaflet map shown in HTML. markers() turns location
 * snapshots and an optional meeting point into a JSON array string: it validates every coordinate,
 * drops snapshots outside a freshness window, builds German labels, and escapes characters that
 * would interfere with embedding in HTML or a script. html() returns a constant page whose script
 * defines window functions (updateMarkers, updateOwnLocation, ortaResizeMap, ortaGroupOverview)
 * that the host can call to push data in.
 */
package de.soldazo.orta;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Native validation, serialization and fixed HTML document for the Leaflet map.
 */
public final class MapDocument {
    /**
     * Only static members exist, so no instance is ever created.
     */
    private MapDocument() {
    }

    public static String markers(
            OrtaApi.LocationSnapshot[] people,
            OrtaApi.MeetingPoint meetingPoint
    ) {
        // This passes no own location, so DistanceLabel.label is always called with null for the
        // distance part of each label.
        return markers(people, meetingPoint, null);
    }

    public static String markers(
            OrtaApi.LocationSnapshot[] people,
            OrtaApi.MeetingPoint meetingPoint,
            DistanceLabel.Fix ownLocation
    ) {
        try {
            JSONArray values = new JSONArray();
            long now = System.currentTimeMillis();
            for (OrtaApi.LocationSnapshot person : people) {
                // Validation runs before the freshness check. A snapshot with non-finite or
                // out-of-range coordinates therefore throws IllegalArgumentException for the whole
                // call, even when it would have been skipped as stale.
                NavigationUrl.validate(person.latitude, person.longitude);
                // Only snapshots at most 2 minutes old and at most 30 s in the future are kept.
                // With now = 1,000,000: 880,000 is kept (exactly 120 s old), 870,000 is dropped
                // (130 s old), 1,030,000 is kept and 1,031,000 is dropped. Timestamps of zero or
                // below are always dropped.
                if (person.updatedAtMs <= 0
                        || now - person.updatedAtMs > 2 * 60_000L
                        || person.updatedAtMs - now > 30_000L)
                    continue;
                // The label has the form name · accuracy · distance. Accuracy is rounded with a
                // floor of 1 m, so 0.4 shows as 1 m and 150.6 shows as "ungefähr · Genauigkeit
                // etwa 151 m". The "ungefähr" prefix appears only above 100, so exactly 100 gets
                // no prefix.
                values.put(new JSONObject()
                        .put("kind", "person").put("deviceId", person.deviceId)
                        .put("label", person.displayName + " · " + (
                                person.accuracyM == null ? "Genauigkeit unbekannt"
                                        : (person.accuracyM > 100 ? "ungefähr · " : "")
                                        + "Genauigkeit etwa "
                                        + Math.max(1L, Math.round(person.accuracyM)) + " m"
                        ) + " · " + DistanceLabel.label(
                                ownLocation, person.latitude, person.longitude,
                                person.updatedAtMs, now))
                        .put("latitude", person.latitude)
                        .put("longitude", person.longitude)
                        .put("updatedAtMs", person.updatedAtMs));
            }
            // The meeting point is appended after all people. It is validated like them but never
            // filtered by age, and an empty name falls back to "Treffpunkt".
            if (meetingPoint != null) {
                NavigationUrl.validate(meetingPoint.latitude, meetingPoint.longitude);
                values.put(new JSONObject()
                        .put("kind", "meeting")
                        .put("label", meetingPoint.name.isEmpty() ? "Treffpunkt" : meetingPoint.name)
                        .put("latitude", meetingPoint.latitude)
                        .put("longitude", meetingPoint.longitude)
                        .put("updatedAtMs", meetingPoint.updatedAtMs));
            }
            return values.toString().replace("<", "\\u003c").replace(">", "\\u003e")
                    .replace("&", "\\u0026")
                    .replace("\u2028", "\\u2028")
                    .replace("\u2029", "\\u2029");
        } catch (JSONException exception) {
            // Only JSONException is wrapped here. Invalid coordinates escape earlier, as the
            // IllegalArgumentException thrown by validate with its own message.
            throw new IllegalArgumentException("Ungültige Marker.", exception);
        }
    }

    /**
     * The policy allows only same-origin and inline scripts and styles, plus tile images from
     * tile.openstreetmap.org and data URIs, and it blocks script network requests. Marker data
     * therefore has to be pushed in through updateMarkers; the page cannot fetch it.
     */
    public static String html() {
        // The flag "first" forces a single fit once group data has arrived. "overview" lets later
        // updates refit when points fall outside the view, until the user drags or zooms.
        // "resizing" and "fitting" mark programmatic moves so they are not counted as user input.
        // Own-location zoom: an accuracy of 100 gives floor(16 - log2(4)) = 14, values under 25
        // act as 25, and the result is clamped to 5..16. Objects from markers() never set
        // proposal, so they always get a timestamp suffix and no permanent tooltip.
        return "<!doctype html><html><head><meta charset='UTF-8'>"
                + "<meta name='viewport' content='width=device-width,initial-scale=1'>"
                + "<meta http-equiv='Content-Security-Policy' content=\"default-src 'none'; "
                + "script-src 'self' 'unsafe-inline'; "
                + "style-src 'self' 'unsafe-inline'; "
                + "img-src https://tile.openstreetmap.org data:; connect-src 'none'\">"
                + "<link rel='stylesheet' href='/orta/leaflet.css'>"
                + "<style>html,body,#map{height:100%;margin:0;background:#dff1e5}"
                + ".person,.meeting{border:3px solid white;border-radius:50%;background:#197247;color:white;"
                + "text-align:center;font:bold 16px sans-serif;line-height:24px}"
                + ".meeting{background:#9e4d12}</style></head><body><div id='map'></div>"
                + "<script src='/orta/leaflet.js'></script><script>"
                + "const map=L.map('map',{trackResize:false}).setView([51,10],6);let first=true,groupReady=false,resizing=false,overview=true,fitting=false;let groupPoints=[];window.ortaResizeMap=function(){"
                + "const center=map.getCenter(),zoom=map.getZoom();resizing=true;try{map.invalidateSize({pan:true,animate:false,debounceMoveend:true});"
                + "map.setView(center,zoom,{animate:false,reset:true});}finally{resizing=false;}fitInitialGroup();};"
                + "window.addEventListener('resize',window.ortaResizeMap);"
                + "const ownLayer=L.layerGroup().addTo(map);let ownPoint=null;window.updateOwnLocation=function(p,center){ownLayer.clearLayers();ownPoint=null;"
                + "if(!p||!Number.isFinite(p.latitude)||!Number.isFinite(p.longitude)||!Number.isFinite(p.accuracy)||p.accuracy<0)return;"
                + "ownPoint=[p.latitude,p.longitude];const text=document.createElement('div');text.textContent=p.label;"
                + "L.circleMarker([p.latitude,p.longitude],{radius:8,color:'#135ba1',fillColor:'#398ee0',fillOpacity:1}).bindPopup(text).addTo(ownLayer);"
                + "L.circle([p.latitude,p.longitude],{radius:p.accuracy,color:'#398ee0',weight:1,fillOpacity:0.08}).addTo(ownLayer);"
                + "if(center){first=false;map.setView([p.latitude,p.longitude],Math.min(16,Math.max(5,Math.floor(16-Math.log2(Math.max(25,p.accuracy)/25)))));}else fitInitialGroup();};"
                + "const layer=L.layerGroup().addTo(map);L.tileLayer('https://tile.openstreetmap.org/{z}/{x}/{y}.png',"
                + "{maxZoom:19,attribution:'© OpenStreetMap contributors'}).addTo(map);"
                + "function fitInitialGroup(){const bounds=groupPoints.concat(ownPoint?[ownPoint]:[]);const size=map.getSize();const outside=bounds.some(function(p){return !map.getBounds().contains(p);});if((first||overview&&outside)&&groupReady&&bounds.length&&size.x>0&&size.y>0){first=false;fitting=true;try{map.fitBounds(bounds,{maxZoom:15,padding:[30,30],animate:false});}finally{fitting=false;}}}"
                + "window.ortaGroupOverview=function(){overview=true;first=true;fitInitialGroup();};"
                + "map.on('dragstart zoomstart',function(){if(!resizing&&!fitting){first=false;overview=false;}});"
                + "window.updateMarkers=function(values){layer.clearLayers();let bounds=[];values.forEach(function(p){"
                + "const text=document.createElement('div');"
                + "text.textContent=p.proposal===true?p.label:p.label+' · '+(p.kind==='meeting'?'Treffpunkt geändert: ':'Standort: ')+new Date(p.updatedAtMs).toLocaleString();"
                + "const icon=L.divIcon({className:p.kind==='meeting'?'meeting':'person',html:p.kind==='meeting'?'◆':'●',iconSize:[24,24]});"
                + "const marker=L.marker([p.latitude,p.longitude],{icon:icon}).bindPopup(text).addTo(layer);"
                + "const navigate=function(){if(window.ortaNavigateTarget)window.ortaNavigateTarget(p.proposal===true?'proposal':p.kind,p.proposal===true?p.proposalId:p.kind==='person'?p.deviceId:'meeting');};"
                + "marker.on('click',navigate);if(p.proposal===true){const name=document.createElement('span');name.textContent=p.label;"
                + "marker.bindTooltip(name,{permanent:true,interactive:true,direction:'top',offset:[0,-12]});marker.getTooltip().on('click',navigate);}bounds.push([p.latitude,p.longitude]);});"
                + "groupPoints=bounds;groupReady=true;fitInitialGroup();};</script>"
                + "<script src='/orta/proposal-map.js'></script></body></html>";
    }
}
