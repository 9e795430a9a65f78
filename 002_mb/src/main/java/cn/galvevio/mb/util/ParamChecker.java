/*
 * Validates the data JSON of a group message according to its type. Articles, image, voice and
 * position types each have a private check, and text passes unchecked. For image and voice, the
 * file id in the data is looked up over HTTP on a host picked at random from ips, and the returned
 * extension, matched against imageExtensionSet, decides the media kind. Every rejection is an
 * MbException: E_DATA_JSON for data that is not JSON, and E_REQUEST otherwise.
 */
package cn.galvevio.mb.util;

import cn.galvevio.api.commons.util.ApacheHttpClient;
import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.commons.util.JsonWrapper;
import cn.galvevio.mb.exception.ExcepFactor;
import cn.galvevio.mb.exception.MbException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.JsonNode;

public class ParamChecker
{

    private ApacheHttpClient httpClient;
    
    public ParamChecker(){
        // Each ParamChecker builds its own HTTP client, which only getAttMediaType uses.
        httpClient = new ApacheHttpClient(150, 2000, 2000, 1024*1024);
    }
    
    /**
     * Hosts for the metadata query. The list must hold at least one entry, or Random.nextInt
     * throws for a zero bound.
     */
    public static final List<String> ips = new ArrayList<String>();
    
    /**
     * Entries are lowercase and matched exactly, so "JPG" is not an image; "png" is added twice
     * and kept once.
     */
    public static final Set<String> imageExtensionSet = new HashSet<String>();
    
    static {
        imageExtensionSet.add("jpg");
        imageExtensionSet.add("tiff");
        imageExtensionSet.add("bmp");
        imageExtensionSet.add("gif");
        imageExtensionSet.add("exif");
        imageExtensionSet.add("psd");
        imageExtensionSet.add("png");
        imageExtensionSet.add("jpeg");
        imageExtensionSet.add("pcx");
        imageExtensionSet.add("tga");
        imageExtensionSet.add("fpx");
        imageExtensionSet.add("svg");
        imageExtensionSet.add("cdr");
        imageExtensionSet.add("pcd");
        imageExtensionSet.add("dxf");
        imageExtensionSet.add("ufo");
        imageExtensionSet.add("eps");
        imageExtensionSet.add("hdri");
        imageExtensionSet.add("ai");
        imageExtensionSet.add("png");
        imageExtensionSet.add("raw");
        
        ips.add("172.16.105.125:8080");
        ips.add("172.16.138.41:8080");
    }
    
    /**
     * check content and data params for all types, various type's differ
     * @param type
     * @param content
     * @param data
     * @param uid
     */
    public void checkGroupMessagesParams(int type, String content, String data, long uid)
    {
        switch (type)
        {
            case Constants.MSG_TYPE_TEXT:
                break;
            case Constants.MSG_TYPE_ARTICLES:
                checkArticlesParam(content, data);
                break;
            case Constants.MSG_TYPE_IMAGE:
                checkMediaParam(content, data, true, uid);
                break;
            case Constants.MSG_TYPE_VOICE:
                checkMediaParam(content, data, false, uid);
                break;
            case Constants.MSG_TYPE_POSITION:
                checkPositionParam(content, data);
                break;
            // Any type outside the five constants is rejected.
            default:
                throw new MbException(ExcepFactor.E_REQUEST);
        }
    }
    
    /**
     * check content and data params for articles type
     * @param content
     * @param data
     */
    private void checkArticlesParam(String content, String data)
    {
        JsonWrapper json = null;
        try
        {
            json = new JsonWrapper(data);
        }
        catch (Exception e)
        {
            throw new MbException(ExcepFactor.E_DATA_JSON);
        }
        // data must contain an articles node with at most 8 elements; 9 articles are rejected.
        JsonNode jn = json.getJsonNode("articles");
        if(jn == null){
            throw new MbException(ExcepFactor.E_REQUEST);
        }
        if (jn.size() > 8)
        {
            throw new MbException(ExcepFactor.E_REQUEST);
        }
        Iterator<JsonNode> it = jn.getElements();
        while (it.hasNext())
        {
            JsonNode jsonnode = it.next();
            String name = "";
            String summary = "";
            String url = "";
            // Jackson returns null for a missing field, so calling getTextValue on it throws and
            // the article is rejected. A non-text field yields null and fails the emptiness check
            // below.
            try{
                name = jsonnode.getFieldValue("display_name").getTextValue();
                summary = jsonnode.getFieldValue("summary").getTextValue();
                url = jsonnode.getFieldValue("url").getTextValue();
            }catch(Exception e){
                throw new MbException(ExcepFactor.E_REQUEST);
            }
            if (StringUtils.isEmpty(name) 
                    || StringUtils.isEmpty(summary)
                    || StringUtils.isEmpty(url))
            {
                throw new MbException(ExcepFactor.E_REQUEST);
            }
            // The summary is limited to 600 and the name to 120, as measured by
            // CommonUtil.msgLength; url has no length limit.
            if (CommonUtil.msgLength(summary) > 600)
            {
                throw new MbException(ExcepFactor.E_REQUEST);
            }
            if (CommonUtil.msgLength(name) > 120)
            {
                throw new MbException(ExcepFactor.E_REQUEST);
            }
        }
    }
    
    /**
     * check content and data params for media type
     * @param content
     * @param data
     * @param isImage
     * @param uid
     */
    private void checkMediaParam(String content, String data, boolean isImage, long uid)
    {
        JsonWrapper json = null;
        try
        {
            json = new JsonWrapper(data);
        }
        catch (Exception e)
        {
            throw new MbException(ExcepFactor.E_DATA_JSON);
        }
        // fid is required; without it no lookup is made.
        Long fid = json.getLong("fid");
        if (fid == null)
        {
            throw new MbException(ExcepFactor.E_REQUEST);
        }
        
        String mediaType = getAttMediaType(fid, uid);
        // condition is true on a mismatch: an image request whose extension is not in the set, or
        // a voice request whose extension is in it. For example, a voice message with "jpg" is
        // rejected, and an empty or null extension is rejected for both kinds.
        boolean condition = isImage ? !isImage(mediaType) : isImage(mediaType);
        if (StringUtils.isEmpty(mediaType) || condition)
        {
            throw new MbException(ExcepFactor.E_REQUEST);
        }
    }
    
    /**
     * check content and data params for position type
     * @param content
     * @param data
     */
    private void checkPositionParam(String content, String data)
    {
        JsonWrapper json = null;
        try
        {
            json = new JsonWrapper(data);
        }
        catch (Exception e)
        {
            throw new MbException(ExcepFactor.E_DATA_JSON);
        }
        String longitude = json.get("longitude");
        String latitude = json.get("latitude");
        // Both fields must be present and parse as float, so "116.4" passes and "east" is
        // rejected; parseFloat also accepts forms such as "1e2".
        if (StringUtils.isEmpty(longitude)
                || StringUtils.isEmpty(latitude))
        {
            throw new MbException(ExcepFactor.E_REQUEST);
        }
        try
        {
            Float.parseFloat(longitude);
            Float.parseFloat(latitude);
        }
        catch (Exception e)
        {
            throw new MbException(ExcepFactor.E_REQUEST);
        }
    }
    
    /**
     * get a image or voice fid's type
     * @param fid
     * @param senderUid
     * @return
     */
    public String getAttMediaType(long fid, long senderUid)
    {
        StringBuilder sb = new StringBuilder();
        Random r = new Random();
        int index = r.nextInt(ips.size());
        String ip = ips.get(index);
        String uri = "/2/mss/meta_query.json?";
        sb.append("http://");
        sb.append(ip);
        sb.append(uri);
        sb.append("fid=");
        sb.append(fid);
        
        Map<String, String> headers = new HashMap<String, String>();
        String localIp = IpConvert.getLocalIp();
        headers.put("cuid", String.valueOf(senderUid));
        headers.put("cip", localIp);
        headers.put("appkey", "YOUR_APP_KEY");

        String ret = httpClient.get(sb.toString(), headers, "utf-8");
        
        // A reply JsonWrapper cannot parse is logged and yields null, which checkMediaParam treats
        // as an empty type and rejects.
        JsonWrapper jw = null;
        try
        {
            jw = new JsonWrapper(ret);
        }
        catch (Exception e)
        {
            ApiLogger.error("mss api do not return json");
        }
        if (jw == null)
        {
            return null;
        }
        return jw.get("extension");
    }

    /**
     * check whether is a image's expand name
     * @param mediaType
     * @return
     */
    public boolean isImage(String mediaType)
    {
        // Null or empty types are not images; otherwise the lookup is exact and case-sensitive.
        if (StringUtils.isEmpty(mediaType))
            return false;
        return imageExtensionSet.contains(mediaType);
    }
}
