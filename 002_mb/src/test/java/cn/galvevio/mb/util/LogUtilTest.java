/*
 * Pins LogUtil's action-log formats, which are tab-separated fields followed by comma-joined
 * key=>value pairs, and checks that each scribe action goes to its own named log4j logger.
 */
package cn.galvevio.mb.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

import cn.galvevio.mb.Limit;
import cn.galvevio.mb.UserInfo;

/**
 * The action logs that LogUtil builds and writes.
 */
public class LogUtilTest {

    @Test
    public void buildsTheActionLines() {
        UserInfo user = new UserInfo();
        user.limit = new Limit(5, 0);
        user.subLimit = new Limit(2, 1);
        // flow_limit and flow_unit come from user.limit (5, 0), and circle_limit and circle_unit
        // come from user.subLimit (2, 1).
        assertEquals("\t7\t15000002\t576\t1\t0\t99\t\tfans_num=>10,fans_filtered_num=>8,quota_needed=>3,"
                + "filter_type=>all,flow_limit=>5,flow_unit=>0,circle_limit=>2,circle_unit=>1",
                LogUtil.buildcreateOrderLog(7, 1, 0, 99, 10, 8, 3, "all", user));
        // msg_type is taken from the JSON data when it parses, so "articles" becomes 2 despite the
        // passed 1. In the next call the unparsable text keeps the passed 3.
        assertEquals("\t7\t15000003\t576\t2\t1\t99\t55\trecv_num=>4,msg_type=>2,random=>8",
                LogUtil.buildSendGroupDmLog(7, 2, 1, 99, 55, 4, 1, "{\"msg_type\":\"articles\"}", 8));
        assertEquals("\t7\t15000003\t576\t2\t1\t99\t55\trecv_num=>4,msg_type=>3,random=>8",
                LogUtil.buildSendGroupDmLog(7, 2, 1, 99, 55, 4, 3, "not json", 8));
        // Only http links on t.cn and weibo.com are picked, joined by commas; the https one is
        // skipped, and no match gives the empty string.
        assertEquals("http://t.cn/abc,http://weibo.com/12/xYz?a=1",
                LogUtil.getShortUrl("see http://t.cn/abc and http://weibo.com/12/xYz?a=1 but https://t.cn/no"));
        assertEquals("", LogUtil.getShortUrl("none"));
    }

    @Test
    public void scribeActionsReachTheirLoggers() {
        final List<String> seen = new ArrayList<String>();
        AppenderSkeleton appender = new AppenderSkeleton() {
            @Override
            protected void append(LoggingEvent event) {
                seen.add(event.getLoggerName() + ":" + event.getMessage());
            }

            public void close() {
            }

            public boolean requiresLayout() {
                return false;
            }
        };
        // One appender on both loggers records loggerName:message, so the list shows each call
        // reaching its own logger, in call order.
        Logger.getLogger("scribe_messagebox_v2").addAppender(appender);
        Logger.getLogger("auto_reply_v2").addAppender(appender);
        LogUtil.mbScribeAction("a");
        LogUtil.arScribeAction("b");
        assertEquals("[scribe_messagebox_v2:a, auto_reply_v2:b]", seen.toString());
    }
}
