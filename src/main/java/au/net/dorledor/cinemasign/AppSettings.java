package au.net.dorledor.cinemasign;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppSettings {
    public static final StatusSnapshot updateStatus;
    public final Context appContext;
    public final SharedPreferences prefs;
    public final Random random = new Random();
    public final HashMap<String, Long> durationCache = new HashMap<>();
    public String lastWrittenPlaylist = "";

    public JSONObject playlistCache;

    public String lastSignature="";

    static{
        StatusSnapshot status=new StatusSnapshot();
        status.log="";
        status.status="";
        updateStatus=status;
    }

    public final String getDisplayPosterOrTrailer(){
        String stored=getPrefString("DisplayPosterOrTrailer","Poster");
        if("High".equals(stored)){
            return "Trailer";
        }
        return stored;
    }

    public final boolean isPlaybackSynchronized(){
        return "Synchronized".equals(getPrefString("PlaybackOrder","Random"));
    }

    public final String getDisplayTypePosterOptions(){
        String stored=getPrefString("DisplayTypePosterOptions","PosterOnly");
        if("PosterDetailLandscape".equals(stored)){
            return "PosterLandscape";
        }
        return stored;
    }

    public final String getSessionTimesRatio(){
        String stored=getPrefString("DisplayTypeSessionTimesRatio","Landscape 1 cols");
        if("Landscape 2 cols".equals(stored)){
            return "Landscape 2 cols 2x4";
        }
        return stored;
    }

    public final String getDisplayTypeTrailerOptions(){
        String stored=getPrefString("DisplayTypeTrailerOptions","TrailerOnly");
        if("TrailersOnly".equals(stored)){
            return "TrailerOnly";
        }
        return stored;
    }

    public AppSettings(Context context){
        appContext=context.getApplicationContext();
        prefs=appContext.getSharedPreferences("CinemaSignPreferences",Context.MODE_PRIVATE);
        String zoneId=TimeZone.getDefault().getID();
        if(!isUnsetTimeZone(zoneId)){
            putBootString(appContext,"LastValidTimeZone",zoneId);
        }
        // One-time migration of a 720-minute resync interval to 15 minutes.
        if(!prefs.getBoolean("ResyncDefault15Migrated",false)){
            if(getPrefInt("ResyncIntervalMinutes",15)==720){
                putPrefInt("ResyncIntervalMinutes",15);
            }
            prefs.edit().putBoolean("ResyncDefault15Migrated",true).apply();
        }
        if(!isPersistUpdateLogs()){
            clearUpdateLogs();
        }
    }

    public static String trimTrailingSlashes(String value){
        String result=trimOrEmpty(value);
        while(result.endsWith("/")){
            result=result.substring(0,result.length()-1);
        }
        return result;
    }

    public static boolean isUnsetTimeZone(String zoneId){
        return zoneId==null
            ||zoneId.isEmpty()
            ||"GMT".equals(zoneId)
            ||"UTC".equals(zoneId)
            ||"Etc/UTC".equals(zoneId);
    }

    public static void putBootString(Context context,String key,String value){
        deviceProtectedContext(context).getSharedPreferences("BootPreferences",Context.MODE_PRIVATE).edit().putString(key,value).apply();
    }

    public static boolean isNightlyRestart(Context context){
        SharedPreferences boot=deviceProtectedContext(context).getSharedPreferences("BootPreferences",Context.MODE_PRIVATE);
        if(boot.contains("NightlyRestart")){
            return boot.getBoolean("NightlyRestart",true);
        }
        SharedPreferences prefs=context.getApplicationContext().getSharedPreferences("CinemaSignPreferences",Context.MODE_PRIVATE);
        return prefs.contains("NightlyRestart")
            ?prefs.getBoolean("NightlyRestart",true)
            :prefs.getBoolean("NightlyReboot",true);
    }

    public static Context deviceProtectedContext(Context context){
        return Build.VERSION.SDK_INT>=Build.VERSION_CODES.N
            ?context.getApplicationContext().createDeviceProtectedStorageContext()
            :context.getApplicationContext();
    }

    public static long startOfDay(long timeMillis){
        Calendar calendar=Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        calendar.set(Calendar.HOUR_OF_DAY,0);
        calendar.set(Calendar.MINUTE,0);
        calendar.set(Calendar.SECOND,0);
        calendar.set(Calendar.MILLISECOND,0);
        return calendar.getTimeInMillis();
    }

    public static long startOfNextDay(long timeMillis){
        Calendar calendar=Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        calendar.add(Calendar.DAY_OF_MONTH,1);
        return calendar.getTimeInMillis();
    }

    public static void copyExtraFields(JSONObject source,JSONObject target)throws JSONException{
        if(source==null){return;}
        for(String key:new String[]{
            "dcineFilmId",
            "dcine_title",
            "dcinePosterId",
            "dcineTrailerId",
            "manualTrailerSelection",
            "dcineMetadata"}){
            if(source.has(key))target.put(key,source.get(key));
        }
    }

    // 32-bit FNV-1a hash.
    public static int fnvHash(String value){
        int hash=0x811c9dc5;
        for(int i=0;i<value.length();i++){
            hash^=value.charAt(i);
            hash*=0x01000193;
        }
        return hash;
    }

    public static String trimOrEmpty(String value){
        return value==null?"":value.trim();
    }

    public static long parseDayMillis(String value){
        if(value==null||value.length()<10)return Long.MIN_VALUE;
        try{
            SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd",Locale.US);
            format.setLenient(false);
            Date date=format.parse(value.substring(0,10));
            return date==null?Long.MIN_VALUE:startOfDay(date.getTime());
        }catch(Exception ignored){
            return Long.MIN_VALUE;
        }
    }

    public static void putBootBoolean(Context context,String key,boolean value){
        deviceProtectedContext(context).getSharedPreferences("BootPreferences",Context.MODE_PRIVATE).edit().putBoolean(key,value).apply();
    }

    public static boolean getBootBoolean(Context context,String key){
        SharedPreferences boot=deviceProtectedContext(context).getSharedPreferences("BootPreferences",Context.MODE_PRIVATE);
        return boot.contains(key)
            ?boot.getBoolean(key,false)
            :context.getApplicationContext().getSharedPreferences("CinemaSignPreferences",Context.MODE_PRIVATE).getBoolean(key,false);
    }

    public static TimeZone getDisplayTimeZone(Context context){
        String zoneId=TimeZone.getDefault().getID();
        if(!isUnsetTimeZone(zoneId)){return TimeZone.getTimeZone(zoneId);}
        String saved=getBootString(context,"LastValidTimeZone","");
        return saved.isEmpty()?TimeZone.getDefault():TimeZone.getTimeZone(saved);
    }

    public static String getBootString(Context context,String key,String fallback){
        SharedPreferences boot=deviceProtectedContext(context).getSharedPreferences("BootPreferences",Context.MODE_PRIVATE);
        return boot.contains(key)
            ?boot.getString(key,fallback)
            :context.getApplicationContext().getSharedPreferences("CinemaSignPreferences",Context.MODE_PRIVATE).getString("flutter."+key,fallback);
    }

    public static String normalizeRegion(String value){
        String region=trimOrEmpty(value);
        for(String candidate:new String[]{
            "Disabled",
            "Australia",
            "Canada",
            "France",
            "Germany",
            "Hong Kong",
            "Iceland",
            "India",
            "Japan",
            "Netherlands",
            "New Zealand",
            "Norway",
            "Singapore",
            "South Korea",
            "Spain",
            "United Kingdom",
            "United States"
        }){
            if(candidate.equalsIgnoreCase(region)){return candidate;}
        }
        return "Australia";
    }

    public static boolean isKnownDataSource(String value){
        return "CinemaShowtimes OpenAPI".equals(value)
            ||"Manual".equals(value)
            ||"Veezi".equals(value)
            ||"Vista".equals(value)
            ||"movieXchange".equals(value)
            ||"Cinema Sign Master".equals(value)
            ||"VenueMaster".equals(value)
            ||"BLOAD.TXT".equals(value)
            ||"BLOAD - TaPOS".equals(value)
            ||TicketingProviderAdapters.isSupportedProvider(value);
    }

    public final String getDataSource(){
        String value=getPrefString("DataSource","CinemaShowtimes OpenAPI");
        if("Clubmovie-OLD".equals(value)||"Clubmovie".equals(value)){
            return "CinemaShowtimes OpenAPI";
        }
        return isKnownDataSource(value)?value:"CinemaShowtimes OpenAPI";
    }

    public final String getRawConfigJson(){
        if("Veezi".equals(getDataSource())){
            return getPrefString("VeeziConfig","[]");
        }
        if("CinemaShowtimes OpenAPI".equals(getDataSource())
            ||"Vista".equals(getDataSource())
            ||"movieXchange".equals(getDataSource())
            ||"Cinema Sign Master".equals(getDataSource())
            ||"VenueMaster".equals(getDataSource())
            ||"BLOAD.TXT".equals(getDataSource())
            ||"BLOAD - TaPOS".equals(getDataSource())
            ||TicketingProviderAdapters.isSupportedProvider(getDataSource())){
            return getPrefString("ExternalConfig","[]");
        }
        if("Manual".equals(getDataSource())){
            try{
                JSONArray films=new JSONObject(getPrefString("ManualData","{\"films\":[]}")).optJSONArray("films");
                return films==null?"[]":films.toString();
            }catch(JSONException ignored){
                return "[]";
            }
        }
        return getPrefString("LatestConfig","");
    }

    public final String getPlaylistJsonOrDefault(){
        return lastWrittenPlaylist.isEmpty()?"{\"schemaVersion\":2,\"items\":[]}":lastWrittenPlaylist;
    }

    public final String getCinemaShowtimesUrl(){
        return getPrefString("CinemaShowtimesUrl","https://admin.showtimes.example/api/admin/cinemashowtimes/3/");
    }

    public final String getVenueMasterScheduleUrl(){
        String configured=getPrefString("VenueMasterScheduleUrl","");
        if(!configured.isEmpty()){return configured;}
        if("VenueMaster".equals(getDataSource())){
            String publicUrl=getCinemaShowtimesUrl();
            if(publicUrl.toLowerCase(Locale.US).contains("venueschedule")){return publicUrl;}
        }
        return configured;
    }

    public final int getLivePageRefreshSeconds(){
        return Math.max(0,getPrefInt("LivePageRefreshSeconds",300));
    }

    public final String getTimeSyncRole(){
        return getPrefString("TimeSyncRole","Auto");
    }

    public final boolean isTimeSyncEnabled(){
        return getPrefBoolean("TimeSyncEnabled",true);
    }

    public final boolean isPersistUpdateLogs(){
        return getPrefBoolean("PersistUpdateLogs",false);
    }

    public final void setPersistUpdateLogs(boolean value){
        if(!value){
            boolean hasStatus;
            synchronized(updateStatus){
                hasStatus=updateStatus.hasStatus;
            }
            if(!hasStatus){
                updateStatus.setLog(getPrefString("LastUpdateError",""));
                updateStatus.setStatus(
                    getPrefString("LastUpdateLog",""),
                    prefs.getLong("LastUpdateCompletedMillis",0L));
            }
            clearUpdateLogs();
        }
        putPrefBoolean("PersistUpdateLogs",value);
    }

    public final void clearUpdateLogs(){
        if(!prefs.contains("LastUpdateLog")
            &&!prefs.contains("flutter.LastUpdateLog")
            &&!prefs.contains("LastUpdateError")
            &&!prefs.contains("LastUpdateCompletedMillis")
            &&!prefs.contains("flutter.LastUpdateError")
            &&!prefs.contains("flutter.LastUpdateCompletedMillis")){
            return;
        }
        prefs.edit()
            .remove("LastUpdateLog")
            .remove("flutter.LastUpdateLog")
            .remove("LastUpdateError")
            .remove("flutter.LastUpdateError")
            .remove("LastUpdateCompletedMillis")
            .remove("flutter.LastUpdateCompletedMillis")
            .apply();
    }

    public final String getMediaLookupApiUrl(){
        return getPrefString("DCineMediaApiUrl","https://admin.media-lookup.example/api/cinema-sign/v1/media/lookup");
    }

    public final String getMediaLookupApiKey(){
        return getPrefString("DCineMediaApiKey","");
    }

    public final void setAdvertisingAssets(String json){
        putPrefString("AdvertisingAssets",json==null?"[]":json);
        lastSignature="";
    }

    public final String getAdvertisingAssets(){
        return getPrefString("AdvertisingAssets","[]");
    }

    public final boolean isAdvertisingEnabled(String assetType){
        return prefs.getBoolean("AdvertisingEnabled_"+assetType,false);
    }

    public final void setAdvertisingEnabled(String assetType,boolean enabled){
        prefs.edit().putBoolean("AdvertisingEnabled_"+assetType,enabled).apply();
        lastSignature="";
    }

    public final int getAdvertisingIntervalSeconds(String assetType){
        return Math.max(1,getPrefInt(
            "AdvertisingInterval_"+assetType,
            300));
    }

    public final File getAdvertMediaFile(JSONObject advert){
        return getMediaFile("CS_AD_"+advert.optString("id",""),advert.optString("type","poster"));
    }

    public final void setExternalConfig(String configJson){putPrefString("ExternalConfig",configJson==null?"[]":configJson);}

    public final void setExternalOverrides(String overridesJson)throws JSONException{putPrefString("ExternalOverrides",new JSONObject(overridesJson==null?"{}":overridesJson).toString());}

    public final void setVeeziConfig(String configJson){putPrefString("VeeziConfig",configJson==null?"[]":configJson);}
    public final void setVeeziOverrides(String overridesJson)throws JSONException{putPrefString("VeeziOverrides",new JSONObject(overridesJson==null?"{}":overridesJson).toString());}
    public final String getExternalOverrides(){return getPrefString("ExternalOverrides","{}");}

    public final void setManualData(String json)throws JSONException{
        JSONObject source=new JSONObject(json==null?"{}":json);
        JSONArray films=source.optJSONArray("films");
        JSONArray out=new JSONArray();
        if(films!=null)for(int i=0;i<films.length();i++){
            JSONObject film=films.optJSONObject(i);if(film==null)continue;
            String title=film.optString("title","").trim();
            if(title.isEmpty())continue;
            String id=film.optString("id",UUID.randomUUID().toString());
            JSONObject entry=new JSONObject();
            entry.put("id",id);entry.put("title",title);
            entry.put("classification",film.optString("classification",""));
            entry.put("poster_url",validUrlOrEmpty(film.optString("poster_url","")));
            entry.put("trailer_url",validUrlOrEmpty(film.optString("trailer_url","")));
            entry.put("StartOffsetSeconds",Math.max(0.0,film.optDouble("StartOffsetSeconds",0.0)));
            entry.put("EndOffsetSeconds",Math.max(0.0,film.optDouble("EndOffsetSeconds",0.0)));
            entry.put("enabled",film.optBoolean("enabled",true));
            entry.put("comingSoon",film.optBoolean("comingSoon",false));
            entry.put("showComingSoonBanner",film.optBoolean("showComingSoonBanner",false));
            entry.put("disablePoster",film.optBoolean("disablePoster",false));
            entry.put("disableTrailer",film.optBoolean("disableTrailer",false));
            entry.put("manualWeight",Math.max(1,film.optInt("manualWeight",1)));
            entry.put("autoTrailerLookupDisabled",film.optBoolean("autoTrailerLookupDisabled",false));
            copyExtraFields(film,entry);
            entry.put("manualTrailerSelection",film.optBoolean("manualTrailerSelection",true));
            JSONArray sessions=film.optJSONArray("sessionlist");
            entry.put("sessionlist",sessions==null?new JSONArray():sessions);
            out.put(entry);
        }
        JSONObject result=new JSONObject();
        result.put("films",out);
        putPrefString("ManualData",result.toString());
    }

    public final String getClassificationRegion(){return normalizeRegion(getPrefString("ClassificationRegion","Australia"));}
    public final String getInstallationId(){String id=getPrefString("InstallationId","");if(!id.isEmpty())return id;id=UUID.randomUUID().toString();putPrefString("InstallationId",id);return id;}
    public final String getPlayerCode(){return getPrefString("playerCode","Unconfigured Cinema Sign");}
    public final int getPosterDelay(){return getPrefInt("PosterDelay",7);}
    public final String getPlaylistFormula(){return normalizePlaylistFormula(getPrefString("PlaylistFormula","Scheduled sessions"));}
    public final String getPlaylistSeed(){return getPrefString("PlaylistSeed","cinema-sign");}
    public final int getRandomSelectionLimit(){return getPrefInt("RandomSelectionLimit",0);}
    public final int getSessionDisappearsAfterMinutes(){return getPrefInt("SessionDisappearsAfterMinutes",30);}
    public final int getPlaybackOffsetSeconds(){return getPrefInt("PlaybackOffsetSeconds",0);}
    public final int getVideoSyncAdjustmentMillis(){return Math.max(-2000,Math.min(2000,getPrefInt("VideoSyncAdjustmentMillis",0)));}
    public final int getPosterSyncAdjustmentMillis(){return Math.max(-5000,Math.min(5000,getPrefInt("PosterSyncAdjustmentMillis",0)));}
    public final int getTransitionDurationMillis(){return Math.min(getPrefInt("TransitionDurationMillis",500),getPosterDelay()*250);}
    public final boolean isNightlyRestartEnabled(){return prefs.contains("NightlyRestart")?getPrefBoolean("NightlyRestart",true):getPrefBoolean("NightlyReboot",true);}
    public static synchronized boolean consumeNightlyRestartPending(Context context){
        boolean pending=getBootBoolean(context,"NightlyRestartPending");
        if(pending){
            putBootBoolean(context,"NightlyRestartPending",false);
        }
        return pending;
    }

    public final boolean isEligibleForSlot(MovieInfo film,String assetType){
        String durationKey="TrailerMediaDuration:"+film.title+"|"+film.trailerUrl;
        return("poster".equals(assetType)?!film.disablePoster:!film.disableTrailer)&&("poster".equals(assetType)||!film.trailerUrl.isEmpty()||getMediaFile(film.title,assetType).exists()||prefs.getLong(prefs.contains(durationKey)?durationKey:"flutter."+durationKey,0L)>0L);
    }

    public final int getSlotWeight(MovieInfo film,ArrayList<MovieInfo> films){
        if("Coming Soon only".equals(getPlaylistFormula()))return 1;
        if("Current and Coming Soon".equals(getPlaylistFormula())&&film.comingSoon)return 1;
        if("Enabled films".equals(getPlaylistFormula()))return film.manualWeight;
        Integer sessionCount=countSessionsPerFilm(films).get(film.title);
        return sessionCount==null?0:Math.max(1,sessionCount);
    }

    public final ArrayList<MovieInfo> buildPlaylistItems(String assetType){
        ArrayList<MovieInfo> films=loadFilms();
        ArrayList<IndexedCatalogEntry> items=new ArrayList<>();
        for(MovieInfo film:films)if(isEligibleForSlot(film,assetType)){
            int weight=getSlotWeight(film,films);
            for(int w=0;w<weight;w++)items.add(new IndexedCatalogEntry(film,w));
        }
        String seedPrefix=getPlaylistSeed()+"\u0000"+assetType+"\u0000";
        Collections.sort(items,new HashOrderComparator(this,seedPrefix));
        // Take the title with most remaining slots, never the same title twice in a row.
        ArrayList<MovieInfo> out=new ArrayList<>();
        String previousTitle="";
        while(!items.isEmpty()){
            int selected=-1,bestRemaining=-1;
            for(int i=0;i<items.size();i++){
                IndexedCatalogEntry candidate=items.get(i);
                if(candidate.key.title.equals(previousTitle))continue;
                int remaining=0;
                for(IndexedCatalogEntry entry:items)if(entry.key.title.equals(candidate.key.title))remaining++;
                if(remaining>bestRemaining){bestRemaining=remaining;selected=i;}
            }
            if(selected<0)selected=0;
            MovieInfo film=items.remove(selected).key;
            out.add(film);previousTitle=film.title;
        }
        // Avoid the same title at both ends, since the playlist loops.
        if(out.size()<2||!out.get(0).title.equals(out.get(out.size()-1).title))return out;
        for(int i=1;i<out.size()-1;i++){
            MovieInfo film=out.get(i),previous=out.get(i-1),next=out.get(i+1),last=out.get(out.size()-1);
            if(film.title.equals(out.get(0).title)||last.title.equals(previous.title)||last.title.equals(next.title))continue;
            out.set(i,last);out.set(out.size()-1,film);break;
        }
        return out;
    }

    public final synchronized long getTrailerDurationMillis(MovieInfo film){
        File file=getMediaFile(film.title,"trailer");
        String cacheKey=trailerCacheKey(film),durationKey="TrailerMediaDuration:"+film.title+"|"+film.trailerUrl;
        Long cached=durationCache.get(cacheKey);
        if(cached!=null)return cached;
        MediaMetadataRetriever retriever=new MediaMetadataRetriever();
        long duration;
        try{
            retriever.setDataSource(file.getAbsolutePath());
            String raw=retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            long value=raw==null?0L:Long.parseLong(raw);
            if(value<=0)throw new IllegalStateException("Trailer duration unavailable");
            prefs.edit().putLong(durationKey,value).putLong("flutter."+durationKey,value).apply();
            duration=Math.max(1000L,value-(long)((film.startOffsetSeconds+film.endOffsetSeconds)*1000d));
        }catch(RuntimeException ignored){
            duration=5000L;
        }finally{
            try{retriever.release();}catch(Exception ignored){}
        }
        if(durationCache.size()>256)durationCache.clear();
        durationCache.put(cacheKey,duration);
        return duration;
    }

    public final String trailerCacheKey(MovieInfo film){
        File file=getMediaFile(film.title,"trailer");
        return file.getAbsolutePath()+"|"+file.lastModified()+"|"+file.length()+"|"+film.startOffsetSeconds+"|"+film.endOffsetSeconds;
    }

    public final synchronized JSONObject buildPosterPlaylist(ArrayList<MovieInfo> items,long dayStart,long dayEnd,long durationMillis)throws IOException,JSONException{
        long cursor=dayStart;StringBuilder fingerprint=new StringBuilder();
        for(MovieInfo item:items){File file=getMediaFile(item.title,"poster");fingerprint.append('\u0000').append(item.title).append('\u0000').append(file.getName()).append('\u0000').append(file.lastModified());}
        boolean advertisingEnabled=isAdvertisingEnabled("poster");int advertisingInterval=getAdvertisingIntervalSeconds("poster");
        ArrayList<MovieInfo> adverts=advertisingEnabled?getEnabledAdverts("poster"):new ArrayList<MovieInfo>();
        for(MovieInfo advert:adverts)fingerprint.append("|ad|").append(advert.title).append('|').append(advert.manualWeight).append('|').append(getMediaFile(advert.title,"poster").lastModified()).append('|').append(advert.advertPageUrl);
        String signature=dayStart+"|"+dayEnd+"|"+durationMillis+"|"+getPlaybackOffsetSeconds()+"|"+getPlaylistSeed()+"|"+advertisingEnabled+"|"+advertisingInterval+"|"+fingerprint;
        File playlistFile=new File(appContext.getFilesDir(),"synchronized-playlist.json");if(signature.equals(lastSignature)&&playlistCache!=null&&playlistFile.exists())return playlistCache;
        JSONArray playlist=new JSONArray();
        if(!items.isEmpty()){
            int posterSlot=0,advertSlot=0;long advertIntervalMillis=advertisingInterval*1000L,nextAdvertAt=dayStart+advertIntervalMillis;
            SimpleDateFormat timecode=new SimpleDateFormat("HH:mm:ss.SSS",Locale.US);
            while(cursor<dayEnd){
                long end=Math.min(dayEnd,cursor+durationMillis);boolean showAdvert=!adverts.isEmpty()&&cursor>=nextAdvertAt;MovieInfo item=showAdvert?pickAdvertForSlot(adverts,"poster",advertSlot++):items.get(posterSlot++%items.size());if(showAdvert)nextAdvertAt=cursor+advertIntervalMillis;
                JSONObject entry=new JSONObject();entry.put("index",playlist.length());entry.put("position",playlist.length()+1);entry.put("title",item.title);entry.put("assetTitle",item.title);entry.put("filename",item.advertPageUrl.isEmpty()?getMediaFile(item.title,"poster").getName():"");if(!item.advertPageUrl.isEmpty())entry.put("pageUrl",item.advertPageUrl);
                entry.put("startMillis",cursor);entry.put("endMillis",end);entry.put("startTimecode",timecode.format(new Date(cursor)));entry.put("endTimecode",timecode.format(new Date(end-1)));entry.put("durationMillis",end-cursor);playlist.put(entry);cursor=end;
            }
        }
        SimpleDateFormat date=new SimpleDateFormat("yyyy-MM-dd",Locale.US);JSONObject result=new JSONObject();result.put("schemaVersion",2);result.put("scheduleMode","daily");result.put("date",date.format(new Date(dayStart)));result.put("assetType","poster");result.put("playlistSeed",getPlaylistSeed());result.put("playbackOffsetSeconds",getPlaybackOffsetSeconds());result.put("dayStartMillis",dayStart);result.put("dayEndMillis",dayEnd);result.put("totalDurationMillis",dayEnd-dayStart);result.put("itemCount",playlist.length());result.put("items",playlist);
        writePlaylistFile(result);lastSignature=signature;playlistCache=result;return result;
    }

    public final synchronized JSONObject buildTrailerPlaylist(ArrayList<MovieInfo> items,long dayStart,long dayEnd)throws IOException,JSONException{
        StringBuilder fingerprint=new StringBuilder();
        for(MovieInfo item:items){File file=getMediaFile(item.title,"trailer");fingerprint.append('\u0000').append(item.title).append('\u0000').append(file.getName()).append('\u0000').append(file.lastModified()).append('\u0000').append(getTrailerDurationMillis(item));}
        boolean advertisingEnabled=isAdvertisingEnabled("trailer");int advertisingInterval=getAdvertisingIntervalSeconds("trailer");
        ArrayList<MovieInfo> adverts=advertisingEnabled?getEnabledAdverts("trailer"):new ArrayList<MovieInfo>();
        for(MovieInfo advert:adverts)fingerprint.append("|ad|").append(advert.title).append('|').append(advert.manualWeight).append('|').append(getMediaFile(advert.title,"trailer").lastModified());
        String signature="trailer|"+dayStart+"|"+dayEnd+"|"+getPlaybackOffsetSeconds()+"|"+getPlaylistSeed()+"|"+advertisingEnabled+"|"+advertisingInterval+"|"+fingerprint;File playlistFile=new File(appContext.getFilesDir(),"synchronized-playlist.json");if(signature.equals(lastSignature)&&playlistCache!=null&&playlistFile.exists())return playlistCache;
        JSONArray playlist=new JSONArray();
        if(!items.isEmpty()){
            int trailerSlot=0,advertSlot=0;long cursor=dayStart,advertIntervalMillis=advertisingInterval*1000L,nextAdvertAt=dayStart+advertIntervalMillis;SimpleDateFormat timecode=new SimpleDateFormat("HH:mm:ss.SSS",Locale.US);
            while(cursor<dayEnd){boolean showAdvert=!adverts.isEmpty()&&cursor>=nextAdvertAt;MovieInfo item=showAdvert?pickAdvertForSlot(adverts,"trailer",advertSlot++):items.get(trailerSlot++%items.size());if(showAdvert)nextAdvertAt=cursor+advertIntervalMillis;long duration=getTrailerDurationMillis(item),end=Math.min(dayEnd,cursor+duration);JSONObject entry=new JSONObject();entry.put("index",playlist.length());entry.put("position",playlist.length()+1);entry.put("title",item.title);entry.put("assetTitle",item.title);entry.put("filename",getMediaFile(item.title,"trailer").getName());entry.put("startMillis",cursor);entry.put("endMillis",end);entry.put("startTimecode",timecode.format(new Date(cursor)));entry.put("endTimecode",timecode.format(new Date(end-1)));entry.put("durationMillis",end-cursor);playlist.put(entry);cursor=end;}
        }
        SimpleDateFormat date=new SimpleDateFormat("yyyy-MM-dd",Locale.US);JSONObject result=new JSONObject();result.put("schemaVersion",2);result.put("scheduleMode","daily");result.put("date",date.format(new Date(dayStart)));result.put("assetType","trailer");result.put("playlistSeed",getPlaylistSeed());result.put("playbackOffsetSeconds",getPlaybackOffsetSeconds());result.put("dayStartMillis",dayStart);result.put("dayEndMillis",dayEnd);result.put("totalDurationMillis",dayEnd-dayStart);result.put("itemCount",playlist.length());result.put("items",playlist);writePlaylistFile(result);lastSignature=signature;playlistCache=result;return result;
    }

    // Written to a temporary file first and renamed, so readers never see a partial playlist.
    public final void writePlaylistFile(JSONObject result)throws IOException,JSONException{
        String payload=result.toString(2)+"\n";
        File file=new File(appContext.getFilesDir(),"synchronized-playlist.json");
        if(payload.equals(lastWrittenPlaylist)&&file.exists())return;
        File tmp=new File(appContext.getFilesDir(),"synchronized-playlist.json.tmp");
        try(FileOutputStream stream=new FileOutputStream(tmp,false)){stream.write(payload.getBytes(StandardCharsets.UTF_8));stream.getFD().sync();}
        if(!tmp.renameTo(file)){try(FileOutputStream stream=new FileOutputStream(file,false)){stream.write(payload.getBytes(StandardCharsets.UTF_8));stream.getFD().sync();}tmp.delete();}
        lastWrittenPlaylist=payload;
    }

    public final JSONObject renderPlaylist(String assetType,long nowMillis,long posterDelayMillis){
        JSONObject result=new JSONObject();
        try{
            ArrayList<MovieInfo> items=buildPlaylistItems(assetType);
            return "poster".equals(assetType)?buildPosterSchedule(items,nowMillis,posterDelayMillis):buildTrailerSchedule(items,nowMillis);
        }catch(Exception error){
            try{result.put("enabled",true);result.put("error",error.getMessage()==null?"Unable to render playlist":error.getMessage());result.put("items",new JSONArray());}catch(JSONException ignored){}
        }
        return result;
    }

    public final JSONObject buildPosterSchedule(ArrayList<MovieInfo> items,long nowMillis,long durationMillis)throws IOException,JSONException{
        JSONObject result=new JSONObject();durationMillis=Math.max(1000L,durationMillis);long effectiveNow=nowMillis-getPlaybackOffsetSeconds()*1000L,dayStart=startOfDay(effectiveNow),dayEnd=startOfNextDay(dayStart);
        JSONObject playlist=buildPosterPlaylist(items,dayStart,dayEnd,durationMillis);JSONArray entries=playlist.getJSONArray("items");
        long elapsed=effectiveNow-dayStart,slot=elapsed/durationMillis;
        // Floor division: round towards the earlier slot when the signs differ.
        if(elapsed%durationMillis!=0&&(elapsed^durationMillis)<0)slot--;
        int itemCount=entries.length(),index=itemCount==0?-1:(int)Math.min(itemCount-1,Math.max(0L,slot));
        int nextIndex=index<0?-1:(index+1)%itemCount;long positionMillis=index<0?0:Math.max(0,effectiveNow-entries.getJSONObject(index).getLong("startMillis")),itemDuration=index<0?0:entries.getJSONObject(index).getLong("durationMillis");JSONArray window=new JSONArray();
        if(index>=0){int radius=Math.min(10,Math.max(0,(itemCount-1)/2));for(int offset=-radius;offset<=radius;offset++)window.put(entries.getJSONObject((index+offset+itemCount)%itemCount));}
        result.put("enabled",true);result.put("fileName","synchronized-playlist.json");result.put("scheduleMode","daily");result.put("date",playlist.getString("date"));result.put("assetType","poster");result.put("dayStartMillis",dayStart);result.put("dayEndMillis",dayEnd);result.put("totalDurationMillis",dayEnd-dayStart);result.put("itemCount",itemCount);result.put("currentIndex",index);result.put("currentPosition",index<0?0:index+1);result.put("nextIndex",nextIndex);result.put("positionMillis",positionMillis);result.put("remainingMillis",Math.max(0,itemDuration-positionMillis));result.put("items",window);return result;
    }

    public final JSONObject buildTrailerSchedule(ArrayList<MovieInfo> items,long nowMillis)throws IOException,JSONException{
        long effectiveNow=nowMillis-getPlaybackOffsetSeconds()*1000L,dayStart=startOfDay(effectiveNow),dayEnd=startOfNextDay(dayStart);JSONObject playlist=buildTrailerPlaylist(items,dayStart,dayEnd);JSONArray entries=playlist.getJSONArray("items");int itemCount=entries.length(),index=-1;for(int i=0;i<itemCount;i++){JSONObject item=entries.getJSONObject(i);if(effectiveNow>=item.getLong("startMillis")&&effectiveNow<item.getLong("endMillis")){index=i;break;}}
        long positionMillis=index<0?0:effectiveNow-entries.getJSONObject(index).getLong("startMillis"),itemDuration=index<0?0:entries.getJSONObject(index).getLong("durationMillis");JSONArray window=new JSONArray();if(index>=0)for(int i=Math.max(0,index-10);i<Math.min(itemCount,index+11);i++)window.put(entries.getJSONObject(i));JSONObject result=new JSONObject();result.put("enabled",true);result.put("fileName","synchronized-playlist.json");result.put("scheduleMode","daily");result.put("date",playlist.getString("date"));result.put("assetType","trailer");result.put("dayStartMillis",dayStart);result.put("dayEndMillis",dayEnd);result.put("totalDurationMillis",dayEnd-dayStart);result.put("itemCount",itemCount);result.put("currentIndex",index);result.put("currentPosition",index<0?0:index+1);result.put("nextIndex",index<0||itemCount==0?-1:(index+1)%itemCount);result.put("positionMillis",positionMillis);result.put("remainingMillis",Math.max(0,itemDuration-positionMillis));result.put("items",window);return result;
    }

    public final TimedCatalogEntry getCurrentPlaybackPosition(String assetType,long nowMillis,long posterDelayMillis){
        ArrayList<MovieInfo> items=buildPlaylistItems(assetType);if(items.isEmpty())return null;
        long effectiveNow=nowMillis-getPlaybackOffsetSeconds()*1000L,dayStart=startOfDay(effectiveNow);
        try{
            JSONObject daily="poster".equals(assetType)
                ?buildPosterPlaylist(items,dayStart,startOfNextDay(dayStart),Math.max(1000L,posterDelayMillis))
                :buildTrailerPlaylist(items,dayStart,startOfNextDay(dayStart));
            JSONArray entries=daily.getJSONArray("items");
            for(int i=0;i<entries.length();i++){
                JSONObject entry=entries.getJSONObject(i);
                if(effectiveNow>=entry.getLong("startMillis")&&effectiveNow<entry.getLong("endMillis")){
                    MovieInfo match=null;String assetTitle=entry.getString("assetTitle");
                    for(MovieInfo item:items)if(assetTitle.equals(item.title)){match=item;break;}
                    if(match==null)for(MovieInfo advert:getEnabledAdverts(assetType))if(assetTitle.equals(advert.title)){match=advert;break;}
                    if(match!=null)return new TimedCatalogEntry(match,effectiveNow-entry.getLong("startMillis"),entry.getLong("durationMillis"));
                }
            }
        }catch(Exception ignored){}
        return new TimedCatalogEntry(items.get(0),0L,"poster".equals(assetType)?Math.max(1000L,posterDelayMillis):getTrailerDurationMillis(items.get(0)));
    }

    public final long getPosterRemainingMillis(long nowMillis,long durationMillis){
        durationMillis=Math.max(1000L,durationMillis);long effectiveNow=nowMillis-getPlaybackOffsetSeconds()*1000L,dayStart=startOfDay(effectiveNow),offset=effectiveNow-dayStart,elapsed=offset%durationMillis;
        long remaining=elapsed==0?durationMillis:durationMillis-elapsed;return Math.min(remaining,startOfNextDay(dayStart)-effectiveNow);
    }

    // Weighted choice of an advert, stable for a given seed, asset type and slot.
    public final MovieInfo pickAdvertForSlot(ArrayList<MovieInfo> adverts,String assetType,int slot){int total=0;for(MovieInfo advert:adverts)total+=advert.manualWeight;int selection=fnvHash(getPlaylistSeed()+"|advert|"+assetType+"|"+slot),bound=Math.max(1,total),remaining=selection%bound;if(remaining!=0&&(selection^bound)<0)remaining+=bound;for(MovieInfo advert:adverts){remaining-=advert.manualWeight;if(remaining<0)return advert;}return adverts.get(0);}
    public final ArrayList<MovieInfo> getEnabledAdverts(String assetType){
        ArrayList<MovieInfo> enabled=new ArrayList<>();
        JSONArray assets;
        try{assets=new JSONArray(getAdvertisingAssets());}catch(JSONException ignored){assets=new JSONArray();}
        JSONArray filtered=new JSONArray();
        for(int i=0;i<assets.length();i++){
            JSONObject asset=assets.optJSONObject(i);if(asset!=null&&assetType.equals(asset.optString("type")))filtered.put(asset);
        }
        for(int i=0;i<filtered.length();i++){JSONObject asset=filtered.optJSONObject(i);if(asset==null||!asset.optBoolean("enabled",true)||asset.optInt("weight",50)<=0)continue;
            Calendar now=Calendar.getInstance();String today=String.format(Locale.US,"%04d-%02d-%02d",now.get(Calendar.YEAR),now.get(Calendar.MONTH)+1,now.get(Calendar.DAY_OF_MONTH));String startDate=asset.optString("startDate","").trim(),endDate=asset.optString("endDate","").trim();if((!startDate.isEmpty()&&startDate.compareTo(today)>0)||(!endDate.isEmpty()&&endDate.compareTo(today)<0))continue;
            try{enabled.add(ScheduleFeeds.buildAdvertEntry(asset));}catch(JSONException|IllegalArgumentException ignored){}
        }
        return enabled;
    }

    public final MovieInfo pickRandomFilm(String currentAssetTitle,String assetType){
        ArrayList<MovieInfo> films=loadFilms(),eligible=new ArrayList<>();
        for(MovieInfo film:films)if(isEligibleForSlot(film,assetType))eligible.add(film);
        if(eligible.isEmpty())return null;
        ArrayList<MovieInfo> candidates=new ArrayList<>();
        for(MovieInfo film:eligible)if(eligible.size()==1||!film.title.equals(currentAssetTitle))candidates.add(film);
        int totalWeight=0;
        for(MovieInfo film:candidates)totalWeight+=getSlotWeight(film,films);
        int target=random.nextInt(Math.max(1,totalWeight)),cumulative=0;
        for(MovieInfo film:candidates){cumulative+=getSlotWeight(film,films);if(target<cumulative)return film;}
        return candidates.get(0);
    }

    public final synchronized String getPlaylistPage(int offset,int limit){
        JSONObject response=new JSONObject();
        try{
            JSONArray items=playlistCache==null?new JSONArray():playlistCache.optJSONArray("items");if(items==null)items=new JSONArray();
            int safeOffset=Math.max(0,offset),safeLimit=Math.max(1,Math.min(100,limit)),end=Math.min(items.length(),safeOffset+safeLimit);JSONArray page=new JSONArray();
            for(int i=safeOffset;i<end;i++)page.put(items.getJSONObject(i));
            response.put("start",safeOffset);response.put("limit",safeLimit);response.put("itemCount",items.length());response.put("hasMore",end<items.length());response.put("items",page);
        }catch(JSONException ignored){try{response.put("error","Unable to read playlist range");response.put("items",new JSONArray());}catch(JSONException nested){}}
        return response.toString();
    }

    public final int getPrefInt(String key,int fallback){return prefs.contains(key)?prefs.getInt(key,fallback):prefs.getInt("flutter."+key,fallback);}
    public final boolean getPrefBoolean(String key,boolean fallback){return prefs.contains(key)?prefs.getBoolean(key,fallback):prefs.getBoolean("flutter."+key,fallback);}
    public final void putPrefInt(String key,int value){prefs.edit().putInt(key,value).putInt("flutter."+key,value).apply();}
    public final void putPrefBoolean(String key,boolean value){prefs.edit().putBoolean(key,value).putBoolean("flutter."+key,value).apply();}
    public final int getBloadFtpPort(){return Math.max(1,Math.min(65535,getPrefInt("BloadFtpPort",21)));}

    public final File getMediaFile(String title,String type){
        return new File(appContext.getFilesDir(),sanitizeFileName(title)+("poster".equals(type)
            ?"_poster.jpg":"_trailer.mp4"));
    }

    public final String getPrefString(String key,String fallback){return prefs.contains(key)?prefs.getString(key,fallback):prefs.getString("flutter."+key,fallback);}
    public final void putPrefString(String key,String value){prefs.edit().putString(key,value).putString("flutter."+key,value).apply();}
    public final String getLocation(){return getPrefString("Location","");}
    // "Landscape", or a portrait mounting whose value ends in " -90" or " +90".
    public final String screenOrientation(){return getPrefString("ScreenOrientation","Landscape");}

    public static String validUrlOrEmpty(String value){
        String trimmed=value==null?"":value.trim();
        if(!trimmed.isEmpty()&&!trimmed.startsWith("https://")&&!trimmed.startsWith("http://"))return "";
        return trimmed;
    }

    public static String sanitizeFileName(String title){
        return title.replace(",","").replace("'","").replace(":","").replace(" ","_").replace("/","_").replace("\\","_");
    }

    public static String normalizePlaylistFormula(String value){
        String trimmed=trimOrEmpty(value);if("Coming Soon".equalsIgnoreCase(trimmed)||"Coming Soon only".equalsIgnoreCase(trimmed)||"coming_soon".equalsIgnoreCase(trimmed))return "Coming Soon only";if("Current and Coming Soon".equalsIgnoreCase(trimmed)||"current_and_coming_soon".equalsIgnoreCase(trimmed))return "Current and Coming Soon";if("Enabled films".equalsIgnoreCase(trimmed)||"enabled".equalsIgnoreCase(trimmed))return "Enabled films";return "Scheduled sessions";
    }

    // Counts sessions per film within today, or within the three days before the latest session day when that is at most four days ahead.
    public static HashMap<String,Integer> countSessionsPerFilm(ArrayList<MovieInfo> films){
        HashMap<String,Integer> counts=new HashMap<>();long today=startOfDay(System.currentTimeMillis()),latest=Long.MIN_VALUE;
        for(MovieInfo film:films){if(film.sessionList==null)continue;for(int i=0;i<film.sessionList.length();i++){long day=parseDayMillis(film.sessionList.optString(i,""));if(day>latest)latest=day;}}
        long windowEnd=today,windowStart=today;if(latest!=Long.MIN_VALUE&&latest>=today&&latest-today<=345600000L){windowEnd=latest;windowStart=latest-259200000L;}
        for(MovieInfo film:films){
            int count=0;
            if(film.sessionList!=null)for(int i=0;i<film.sessionList.length();i++){long day=parseDayMillis(film.sessionList.optString(i,""));if(day>=windowStart&&day<=windowEnd)count++;}
            if(count>0)counts.put(film.title,count);
        }
        return counts;
    }

    public static String buildClassificationKey(String market,String rating,String allowedRatings){
        if(!("|"+allowedRatings+"|").contains("|"+rating+"|"))return "";
        String token=rating.toLowerCase(Locale.US);if("pg13".equals(token))token="pg13";
        return market+"_"+token;
    }

    public static String stripPrefix(String value,String prefix){
        return value.startsWith(prefix)?value.substring(prefix.length()):value;
    }

    public final int getClassificationIconRes(String assetTitle){
        String region=getClassificationRegion();
        if("Disabled".equals(region))return 0;
        MovieInfo film=findFilmByAssetTitle(assetTitle);
        String rating=film==null?"":film.classification;
        if(rating==null||rating.trim().isEmpty())return 0;
        String value=rating.toUpperCase(Locale.US).replaceAll("[^A-Z0-9]+","");
        if(value.startsWith("RATED"))value=value.substring(5);
        String key="";
        if("Australia".equals(region)){
            if("G".equals(value))return R.drawable.classification_g;
            if("M".equals(value))return R.drawable.classification_m;
            if("MA15".equals(value))return R.drawable.classification_ma15;
            if("PG".equals(value))return R.drawable.classification_pg;
            if("R18".equals(value))return R.drawable.classification_r18;
            if("TBC".equals(value))return R.drawable.classification_tbc;
            if("X18".equals(value))return R.drawable.classification_x18;
            if("CTC".equals(value))return R.drawable.classification_ctc;
            return 0;
        }
        if("Germany".equals(region)){
            value=stripPrefix(value,"FSK");key=buildClassificationKey("de",value,"0|6|12|16|18");
        }else if("United Kingdom".equals(region)){
            value=stripPrefix(value,"BBFC");key=buildClassificationKey("gb","UC".equals(value)?"U":value,"U|PG|12|12A|15|18|R18");
        }else if("United States".equals(region)){
            value=stripPrefix(stripPrefix(value,"MPAA"),"MPA");if("PG13".equals(value))key="us_pg_13";else if("NC17".equals(value))key="us_nc_17";else key=buildClassificationKey("us",value,"G|PG|R");
        }else if("Canada".equals(region)){
            key=buildClassificationKey("ca",value,"G|PG|14A|18A|A|R");
        }else if("France".equals(region)){
            if("TOUSPUBLICS".equals(value)||"TOUTPUBLIC".equals(value)||"TOUSPUBLICSAVECAVERTISSEMENT".equals(value)||"U".equals(value))value="TP";
            key=buildClassificationKey("fr",value,"TP|10|12|16|18");
        }else if("Hong Kong".equals(region)){
            value=stripPrefix(stripPrefix(value,"CATEGORY"),"CAT");key=buildClassificationKey("hk",value,"I|II|IIA|IIB|III");
        }else if("Iceland".equals(region)){
            key=buildClassificationKey("is",value,"L|6|9|12|14|16|18");
        }else if("India".equals(region)){
            if(value.startsWith("UA"))value="UA";key=buildClassificationKey("in",value,"U|UA|A");
        }else if("Japan".equals(region)){
            key=buildClassificationKey("jp",value,"G|PG12|R15|R18");
        }else if("Netherlands".equals(region)){
            if("ALLAGES".equals(value)||"ALLELEEFTIJDEN".equals(value))value="AL";key=buildClassificationKey("nl",value,"AL|6|9|12|14|16|18");
        }else if("New Zealand".equals(region)){
            key=buildClassificationKey("nz",value,"G|PG|M|R|R13|R15|R16|R18");
        }else if("Norway".equals(region)){
            if("ALLOWEDFORALLAGES".equals(value)||"TILLATTFORALLE".equals(value))value="A";key=buildClassificationKey("no",value,"A|6|9|12|15|18");
        }else if("Singapore".equals(region)){
            key=buildClassificationKey("sg",value,"G|PG|PG13|NC16|M18|R21");
        }else if("South Korea".equals(region)){
            if("ALLAGES".equals(value))value="ALL";if("19".equals(value))value="18";if("RESTRICTED".equals(value)||"RESTRICTEDSCREENING".equals(value))value="LIMIT";key=buildClassificationKey("kr",value,"ALL|12|15|18|LIMIT");
        }else if("Spain".equals(region)){
            if("A".equals(value)||"APTAPARATODOSLOSPUBLICOS".equals(value))value="APTA";if("APTAI".equals(value))key="es_apta_i";else if("7I".equals(value))key="es_7_i";else key=buildClassificationKey("es",value,"APTA|7|12|16|18|X");
        }
        if(key.isEmpty())return 0;
        return appContext.getResources().getIdentifier("classification_"+key,"drawable",appContext.getPackageName());
    }

    public final MovieInfo findFilmByAssetTitle(String assetTitle){
        for(MovieInfo film:loadFilms())if(film.title.equals(assetTitle))return film;
        for(MovieInfo advert:getEnabledAdverts("poster"))if(advert.title.equals(assetTitle))return advert;
        for(MovieInfo advert:getEnabledAdverts("trailer"))if(advert.title.equals(assetTitle))return advert;return null;
    }

    public final String getUpcomingTimes(String assetTitle,int count,int offset){
        MovieInfo film=findFilmByAssetTitle(assetTitle);
        if(film==null||film.sessionList==null)return "";
        long now=System.currentTimeMillis();
        SimpleDateFormat sessionFormat=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",Locale.US);
        SimpleDateFormat weekday=new SimpleDateFormat("EEE",Locale.US);
        SimpleDateFormat clock=new SimpleDateFormat("24h".equals(getSessionTimeFormat())?"HH:mm":"h:mm a",Locale.US);
        StringBuilder result=new StringBuilder();int added=0;
        for(int i=Math.max(0,offset);i<film.sessionList.length();i++){
            try{
                String raw=film.sessionList.getString(i),stripped=raw.substring(0,Math.min(19,raw.length()));
                Date date=sessionFormat.parse(stripped);
                if(date!=null&&date.getTime()>now){
                    if(result.length()>0)result.append(", ");
                    result.append(weekday.format(date)).append('\u00A0').append(clock.format(date).replace(" AM","am").replace(" PM","pm"));added++;
                }
            }catch(Exception ignored){}
            if(added>=count)break;
        }
        return result.toString();
    }

    public final String getSessionTimeFormat(){
        return getPrefString("SessionTimeFormat","12h");
    }

    public final ArrayList<MovieInfo> loadFilms(){
        ArrayList<MovieInfo> filmCatalogue=new ArrayList<>();String rawJson=getRawConfigJson();if(rawJson.isEmpty())return filmCatalogue;
        try{
            JSONArray config=new JSONArray(rawJson);for(int i=0;i<config.length();i++){
                MovieInfo info=new MovieInfo(config.getJSONObject(i));
                if(!info.title.isEmpty()&&info.enabled)filmCatalogue.add(info);
            }
        }catch(JSONException ignored){}
        ArrayList<MovieInfo> filtered=new ArrayList<>();
        HashMap<String,Integer> sessionCounts=countSessionsPerFilm(filmCatalogue);
        for(MovieInfo f:filmCatalogue){
            if("Coming Soon only".equals(getPlaylistFormula())){
                if(!f.comingSoon)continue;
            }else if("Current and Coming Soon".equals(getPlaylistFormula())){
                if(!f.comingSoon&&(!sessionCounts.containsKey(f.title)||sessionCounts.get(f.title)<Math.max(1,getRandomSelectionLimit())))continue;
            }else if(!"Enabled films".equals(getPlaylistFormula())&&(!sessionCounts.containsKey(f.title)||sessionCounts.get(f.title)<Math.max(1,getRandomSelectionLimit())))continue;
            filtered.add(f);
        }
        return filtered;
    }
}
