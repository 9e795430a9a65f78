/*
 * Formats tab-separated records for group-message order creation and message sending, and extracts
 * short links from message text. The build methods only return strings; a caller passes the result
 * to mbScribeAction or arScribeAction, which write through loggers looked up by name, so their
 * output targets come from the log4j configuration for those names.
 */
package cn.galvevio.mb.util;

import cn.galvevio.api.commons.util.JsonWrapper;
import cn.galvevio.mb.UserInfo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class LogUtil
{
    private static Logger log = Logger.getLogger(LogUtil.class);
    
    private static Logger mbScribe = Logger.getLogger("scribe_messagebox_v2");
    private static Logger arScribe = Logger.getLogger("auto_reply_v2");
    
    /**
     * Written as the third field of a record: buildcreateOrderLog uses 15000002 and
     * buildSendGroupDmLog uses 15000003, with APPID following in the fourth field.
     */
    private static final long CREATE_ORDER_ACTION_CODE = 15000002;
    private static final long PAY_ORDER_ACTION_CODE = 15000003;
    private static final long APPID = 576;
    
    /**
     * 生成群发下单日志字符串
     */
    public static String buildcreateOrderLog(long uid, int isSubOnly, int orderSt, long orderId, int fansNum, int fansFilterNum, int quotaNeed,String filterType, UserInfo user)
    {
        StringBuilder sb = new StringBuilder();
        // The leading tab leaves the first field empty. Then come uid, action code, APPID,
        // isSubOnly, orderSt, orderId, an empty field, and a comma-separated key=>value list whose
        // last pair has no trailing comma.
        sb.append("\t");
        sb.append(uid).append("\t");
        sb.append(CREATE_ORDER_ACTION_CODE).append("\t");
        sb.append(APPID).append("\t");
        sb.append(isSubOnly).append("\t");
        sb.append(orderSt).append("\t");
        sb.append(orderId).append("\t");
        sb.append("").append("\t");
        sb.append("fans_num=>").append(fansNum).append(",");
        sb.append("fans_filtered_num=>").append(fansFilterNum).append(",");
        sb.append("quota_needed=>").append(quotaNeed).append(",");
        sb.append("filter_type=>").append(filterType).append(",");
        // user, user.limit and user.subLimit must be non-null, or these reads throw
        // NullPointerException before any string is returned.
        sb.append("flow_limit=>").append(user.limit.amount).append(",");
        sb.append("flow_unit=>").append(user.limit.unit).append(",");
        sb.append("circle_limit=>").append(user.subLimit.amount).append(",");
        sb.append("circle_unit=>").append(user.subLimit.unit);
        return sb.toString();
    }
    
    /**
     * 生成群发发送消息日志字符串
     */
    public static String buildSendGroupDmLog(long uid, int operMode, int operSt, long orderId, long msgId, int recvNum, int msgType, String data, long firstUid)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("\t");
        sb.append(uid).append("\t");
        sb.append(PAY_ORDER_ACTION_CODE).append("\t");
        sb.append(APPID).append("\t");
        sb.append(operMode).append("\t");
        sb.append(operSt).append("\t");
        sb.append(orderId).append("\t");
        sb.append(msgId).append("\t");
        sb.append("recv_num=>").append(recvNum).append(",");
        // When data is JSON whose msg_type is "articles", the logged type is
        // Constants.MSG_TYPE_ARTICLES, whatever msgType was passed. In every other case msgType is
        // written as given.
        if(isMsgArticle(data)){
            sb.append("msg_type=>").append(Constants.MSG_TYPE_ARTICLES).append(",");
        }else{
            sb.append("msg_type=>").append(msgType).append(",");
        }
        sb.append("random=>").append(firstUid);
        return sb.toString();
    }
    
    /**
     * Returns false for null or empty data, for text JsonWrapper cannot parse, and for any
     * msg_type other than exactly "articles".
     */
    private static boolean isMsgArticle(String data){
        if(data == null || "".equals(data))return false;
        JsonWrapper jw = null;
        try{
            jw = new JsonWrapper(data);
        }catch(Exception e){
            return false;
        }
        String textType = jw.getString("msg_type");
        if("articles".equals(textType)){
            return true;
        }else{
            return false;
        }
    }
    
    /**
     * 群发下单日志，Scribe
     */
    public static void mbScribeAction(String msg)
    {
        // Failures from the logger are caught and reported through the class logger, so logging
        // never throws into the caller.
        try{
            mbScribe.info(msg);
        }catch(Exception e){
            log.error("scribe exception! Msg:"+ msg, e);
        }
    }
    
    /**
     * 自动回复日志，Scribe
     */
    public static void arScribeAction(String msg)
    {
        try{
            arScribe.info(msg);
        }catch(Exception e){
            log.error("scribe exception! Msg:"+ msg, e);
        }
    }
    
    private static Pattern p = Pattern.compile("http://t.cn/([a-zA-Z0-9]+)|http://weibo.com/[0-9]+/([a-zA-Z0-9]+)[\\w/?%&=]*");
    
    /**
     * 从文本中解析出短url
     */
    public static String getShortUrl(String dmText){
        Matcher m = p.matcher(dmText);
        StringBuffer url = new StringBuffer();
        while(m.find()){
            url.append(m.group());
            url.append(",");
        }
        if(url.length() > 0){
            url.deleteCharAt(url.length()-1);
        }
        return url.toString();
    }
    
}
