/*
 * Stores and reads per-user settings rows that are spread over many user_info_ tables, picking a
 * table by hashing the uid and a JdbcTemplate by that table's index. Each uid-based method first
 * calls getUserTableIdx, then getTblSuffix for the table name and getUserJt for the connection, so
 * the injected userTableCount, maxUserTableIdx and userJts must agree with each other. A separate
 * template, jt, serves the vid_info table, from which setVid draws new vids. Single-row writes try
 * a plain UPDATE and fall back to an INSERT ... ON DUPLICATE KEY UPDATE, while bulk reads and
 * writes first group uids by table.
 */
package cn.galvevio.mb.dao.impl;

import cn.galvevio.api.data.dao.util.JdbcTemplate;
import cn.galvevio.mb.Limit;
import cn.galvevio.mb.UserInfo;
import cn.galvevio.mb.dao.UserDao;
import cn.galvevio.mb.util.Util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;

/**
 * 用户基本信息实现类 用户信息按帐号ID的crc32对小表数目取余分散到各用户表
 * 
 * 
 */
public class UserDaoImpl extends BaseDaoImpl implements UserDao {

    /**
     * Used only by generateVid, for the vid_info table; the user_info_ tables go through userJts
     * instead.
     */
    private JdbcTemplate jt;
    // 按小表拆分
    private List<JdbcTemplate> userJts;
    /**
     * Read in parallel with userJts: entry i is the highest table index served by userJts.get(i),
     * so the list must be ascending for getUserJt to pick correctly.
     */
    private List<Integer> maxUserTableIdx; // 每个jt对应的最大表序号
    private int userTableCount; // 总的小表数目
    /**
     * Upper bound on how many uids go into one IN list in getVidMulti.
     */
    private int maxMultiRange = 100;

    public void setMaxMultiRange(int maxMultiRange) {
        this.maxMultiRange = maxMultiRange;
    }

    /**
     * Returns the first template whose upper bound is at or above idx. For example, with bounds
     * [31, 63], idx 40 goes to the second template, and idx 70, past every bound, falls back to
     * the first.
     */
    private JdbcTemplate getUserJt(long idx) {
        for (int i = 0; i < maxUserTableIdx.size(); i++) {
            if (idx <= maxUserTableIdx.get(i))
                return userJts.get(i);
        }
        return userJts.get(0);
    }

    // 用户帐号所在小表的序号 0-(小表数目-1)
    private long getUserTableIdx(long uid) {
        // Folds the hash to a non-negative value so that the remainder below lands in
        // 0..userTableCount-1. The same uid always maps to the same table, which every read and
        // write here depends on.
        long h = Util.crc32(Util.long2bytes(uid));
        if (h < 0)
            h = -h;
        return h % userTableCount;
    }

    public void setUserJts(List<JdbcTemplate> userJts) {
        this.userJts = userJts;
    }

    public void setMaxUserTableIdx(List<Integer> maxUserTableIdx) {
        this.maxUserTableIdx = maxUserTableIdx;
    }

    @Override
    public UserInfo getUserInfo(final long uid) {
        long idx = getUserTableIdx(uid);
        String tblSuffix = getTblSuffix(idx);
        StringBuilder sql = new StringBuilder(128).append("select * from user_info_").append(tblSuffix).append(" where uid=?");

        // Passes uid as a bind parameter; only the table name is concatenated into the SQL.
        List<UserInfo> list = getUserJt(idx).query(sql.toString(), new Object[] { uid }, new RowMapper<UserInfo>() {

            @Override
            public UserInfo mapRow(ResultSet rs, int rowNum) throws SQLException {
                UserInfo userInfo = new UserInfo();
                userInfo.uid = rs.getLong("uid");
                userInfo.limit = new Limit(rs.getInt("limit_amount"), rs.getInt("limit_unit"));
                userInfo.subLimit = new Limit(rs.getInt("sublimit_amount"), rs.getInt("sublimit_unit"));
                userInfo.fileFans = rs.getString("file_fans");
                userInfo.fileSublist = rs.getString("file_sublist");
                userInfo.replyType = rs.getInt("type");
                userInfo.autoReplySwitcher = rs.getInt("reply_switcher");
                userInfo.menuSwitcher = rs.getInt("menu_switcher");
                userInfo.status = rs.getInt("status");
                userInfo.vid = rs.getInt("vid");
                userInfo.fans2sub = rs.getInt("fans2sub");
                try {
                    // A null create_time, or any error while reading it, leaves ctime at 0 rather
                    // than failing the whole row.
                    if (rs.getTimestamp("create_time") == null)
                        userInfo.ctime = 0;
                    else
                        userInfo.ctime = rs.getTimestamp("create_time").getTime();
                } catch (Exception e) {
                    log.error("get create time error:" + userInfo.uid);
                    userInfo.ctime = 0;
                }
                return userInfo;
            }
        });

        // A uid with no row gives null; if there are several rows, only the first is used.
        return list.isEmpty() ? null : list.get(0);
    }


    public void setUserTableCount(int userTableCount) {
        this.userTableCount = userTableCount;
    }

    @Override
    public int getVid(long uid){
        long idx = getUserTableIdx(uid);
        String tblSuffix = getTblSuffix(idx);
        // The sum collapses any number of matching rows into one value for queryForInt.
        StringBuilder sql = new StringBuilder(128).append("select sum(vid) vid from user_info_").append(tblSuffix).append(" where uid=?");
        return getUserJt(idx).queryForInt(sql.toString(), new Object[] {uid});
    }
    
    @Override
    public int[] getVidMulti(long[] uids) {
        // Collects one entry per query issued, mapping table suffix to how many uids that query
        // carried, for the debug log at the end.
        List<Map<String, Integer>> dbQueryStat = new ArrayList<Map<String, Integer>>();
        // A uid listed twice is added twice to its table's list; both copies land in one IN list
        // and map to the same vid.
        Map<Long, List<Long>> bufferMap = new HashMap<Long, List<Long>>(); // idx(每张小表的索引id) -> uidList // 暂时缓存去哪张小表查询哪些uid

        final Map<Long, Integer> vidMap = new HashMap<Long, Integer>(); // uid -> vid

        // 分表查询
        for (Long uid : uids) {
            long idx = getUserTableIdx(uid);
            List<Long> uidListInTable = bufferMap.get(idx);
            if (null == uidListInTable)
                uidListInTable = new ArrayList<Long>();
            uidListInTable.add(uid);
            bufferMap.put(idx, uidListInTable);
        }
        // 循环去每张小表里取数据
        for (Map.Entry<Long, List<Long>> entry : bufferMap.entrySet()) {
            long idx = entry.getKey();
            String tblSuffix = getTblSuffix(idx);
            List<Long> uidListInTable = entry.getValue();
            // Splits each table's uids into chunks of at most maxMultiRange. For example, 250 uids
            // in one table with the default 100 give chunks of 100, 100 and 50, so three queries.
            for (int index = 0, uidNumInTable = uidListInTable.size(); index < uidNumInTable;) {
                int startIndex = index;
                int endIndex = Math.min(startIndex + maxMultiRange, uidNumInTable);
                StringBuffer uidBuffer = new StringBuffer();
                for (; index < endIndex; ++index) {
                    uidBuffer.append(String.valueOf(uidListInTable.get(index)) + ",");

                }
                // Removes the trailing comma. Each chunk holds at least one uid, so there is
                // always a comma to remove.
                uidBuffer.deleteCharAt(uidBuffer.length() - 1);
                // The uids are written into the SQL as numbers rather than bound. Rows with closed
                // status are skipped, so closed users, like unknown ones, get no vidMap entry.
                StringBuffer sql = new StringBuffer().append("select uid,vid,status from user_info_").append(tblSuffix).append(" where uid in (")
                        .append(uidBuffer.toString()).append(") and (status <> ").append(UserInfo.STATUS_CLOSED).append(")");
                getUserJt(idx).query(sql.toString(), new Object[] {}, new RowMapper<Object>() {

                    @Override
                    public Object mapRow(ResultSet resultSet, int i) throws SQLException {
                        long uid = resultSet.getLong(1);
                        int vid = resultSet.getInt(2);
                        vidMap.put(uid, vid);
                        return null;
                    }
                });
                Map<String, Integer> stat = new HashMap<String, Integer>();
                stat.put(tblSuffix, endIndex - startIndex);
                dbQueryStat.add(stat);
            }
        }
        // 输出顺序和请求顺序一致
        int[] rtn = new int[uids.length];
        // Walks the request order, not the table grouping, so the result lines up with uids. Any
        // uid missing from vidMap keeps the array default of 0.
        for (int i = 0; i < rtn.length; i++) {
            Integer vid = vidMap.get(uids[i]);
            if (null != vid)
                rtn[i] = vid.intValue();
        }
        // 数据库返回结果统计日志
        log.debug("query multi vid from db,length:" + rtn.length + ",totle query count:" + dbQueryStat.size() + ",stats:" + dbQueryStat);

        return rtn; }

    // 更新用户基本信息
    @Override
    public boolean updateUserInfo(final UserInfo info) {
        long idx = getUserTableIdx(info.uid);
        String tblSuffix = getTblSuffix(idx);

        // args1 holds the INSERT parameters and args2 the SET parameters. sql1 and sql2 build the
        // column and value lists, and sql3 builds the SET clause shared by the UPDATE and the
        // upsert's duplicate-key branch.
        List<Object> args1 = new ArrayList<Object>();
        List<Object> args2 = new ArrayList<Object>();
        // The INSERT writes STATUS_OPEN through a parameter, while both SET clauses write the
        // literal status=0.
        StringBuilder sql1 = new StringBuilder("INSERT INTO user_info_" + tblSuffix + "(uid,status");
        StringBuilder sql2 = new StringBuilder(") VALUES(?,?");
        StringBuilder sql3 = new StringBuilder(" status=0");

        // base options
        args1.add(info.uid);
        args1.add(UserInfo.STATUS_OPEN);

        // update limit options
        if (info.limit != null) {
            sql1.append(", limit_amount, limit_unit");
            sql2.append(", ?, ?");
            sql3.append(", limit_amount=?, limit_unit=?");
            args1.add(info.limit.amount);
            args1.add(info.limit.unit);
            args2.add(info.limit.amount);
            args2.add(info.limit.unit);
        }
        // update sub limit options
        if (info.subLimit != null) {
            sql1.append(", sublimit_amount, sublimit_unit");
            sql2.append(", ?, ?");
            sql3.append(", sublimit_amount=?, sublimit_unit=?");
            args1.add(info.subLimit.amount);
            args1.add(info.subLimit.unit);
            args2.add(info.subLimit.amount);
            args2.add(info.subLimit.unit);
        }
        // update fans filename
        if (info.fileFans != null) {
            sql1.append(", file_fans");
            sql2.append(", ?");
            sql3.append(", file_fans=?");
            args1.add(info.fileFans);
            args2.add(info.fileFans);
        }
        // update sub list filename
        if (info.fileSublist != null) {
            sql1.append(", file_sublist");
            sql2.append(", ?");
            sql3.append(", file_sublist=?");
            args1.add(info.fileSublist);
            args2.add(info.fileSublist);
        }

        // update reply type
        if (info.replyType > 0) {
            sql1.append(", type");
            sql2.append(", ?");
            sql3.append(", type=?");
            args1.add(info.replyType);
            args2.add(info.replyType);
        }
        
        // update menu switch
        if (info.menuSwitcher > 0) {
            sql1.append(", menu_switcher");
            sql2.append(", ?");
            sql3.append(", menu_switcher=?");
            args1.add(info.menuSwitcher);
            args2.add(info.menuSwitcher);
        }
        
        // update auto reply switch
        if (info.autoReplySwitcher > 0) {
            sql1.append(", reply_switcher");
            sql2.append(", ?");
            sql3.append(", reply_switcher=?");
            args1.add(info.autoReplySwitcher);
            args2.add(info.autoReplySwitcher);
        }

        // Must run before uid is appended to args2. After that, args1 holds the INSERT values
        // followed by the SET values for the duplicate-key clause; for example, with only limit
        // set: [uid, STATUS_OPEN, amount, unit, amount, unit].
        args1.addAll(args2);

        String sql = "UPDATE user_info_" + tblSuffix + " set " + sql3.toString() + " where uid =?";
        args2.add(info.uid);

        // With only limit set, this runs "set status=0, limit_amount=?, limit_unit=? where uid =?"
        // with [amount, unit, uid].
        int ret = getUserJt(idx).update(sql, args2.toArray());
        if (ret > 0)
            return true;

        // Reached only when the UPDATE changed no row; it inserts the row, or updates it if the
        // uid key already exists.
        sql = sql1.toString() + sql2.toString() + ") on DUPLICATE KEY UPDATE " + sql3.toString();
        ret = getUserJt(idx).update(sql, args1.toArray());

        return ret > 0;
    }

    /*
     * 设置vid到用户基本信息表，注意，__只针对vid为空的情况__，
     */
    @Override
    public void setVid(long uid) {
        long idx = getUserTableIdx(uid);
        String tblSuffix = getTblSuffix(idx);
        // The sum turns zero or several rows into one number; a result of 0 is treated as "no vid
        // yet".
        int vid = getUserJt(idx).queryForInt("select sum(vid) from user_info_" + tblSuffix + " where uid=?", new Object[] { uid });

        if (vid == 0) {
            // Takes the vid from vid_info, creating one if needed, then writes it to the user row.
            // If no user row exists for uid, the UPDATE below changes nothing.
            vid = generateVid(uid);
            log.info("setVid, vid:" + vid + ", uid:" + uid);

            // 更新用户表vid字段
            getUserJt(idx).update("update user_info_" + tblSuffix + " set vid=? where uid=?", new Object[] { vid, uid });
        }
    }

    @Override
    public boolean updateUserReplyType(final UserInfo uinfo) {
        long idx = getUserTableIdx(uinfo.uid);
        String tblSuffix = getTblSuffix(idx);

        List<Object> args1 = new ArrayList<Object>();
        List<Object> args2 = new ArrayList<Object>();

        // Same UPDATE-then-upsert pattern as updateUserInfo, but type is always written, even when
        // replyType is 0 or negative.
        StringBuilder sql1 = new StringBuilder("INSERT INTO user_info_" + tblSuffix + "(uid,status");
        StringBuilder sql2 = new StringBuilder(") VALUES(?,?");
        StringBuilder sql3 = new StringBuilder(" status=0");

        // base options
        args1.add(uinfo.uid);
        args1.add(UserInfo.STATUS_OPEN);

        // update reply type
        sql1.append(", type");
        sql2.append(", ?");
        sql3.append(", type=?");
        args1.add(uinfo.replyType);
        args2.add(uinfo.replyType);

        args1.addAll(args2);

        String sql = "UPDATE user_info_" + tblSuffix + " set " + sql3.toString() + " where uid =?";
        args2.add(uinfo.uid);

        int ret = getUserJt(idx).update(sql, args2.toArray());
        if (ret > 0)
            return true;

        sql = sql1.toString() + sql2.toString() + ") on DUPLICATE KEY UPDATE " + sql3.toString();
        ret = getUserJt(idx).update(sql, args1.toArray());

        return ret > 0;
    }

    @Override
    public int deleteUser(final long uid) {
        long idx = getUserTableIdx(uid);
        String tblSuffix = getTblSuffix(idx);

        // Soft delete: the row stays with closed status and vid 0, which getVidMulti then filters
        // out. Returns the number of rows changed, so 0 means no row for uid.
        StringBuilder sql = new StringBuilder(128).append("update user_info_" + tblSuffix + " set status=?, vid=0 where uid=?");
        return getUserJt(idx).update(sql.toString(), new Object[] { UserInfo.STATUS_CLOSED, uid });
    }

    /*
     ************************************************ private **********************************************************
     */
    private synchronized int generateVid(final long uid) {
        // synchronized serialises callers on this DAO instance only. An existing vid_info row for
        // uid is reused, so repeated calls give the same vid.
        int vid = jt.queryForInt("select sum(vid) from vid_info where uid=?", new Object[] { uid });
        if (vid > 0)
            return vid;

        // The new vid is the key the database generates for the inserted vid_info row.
        KeyHolder keyHolder = new GeneratedKeyHolder();
        int ret = jt.update(new PreparedStatementCreator() {

            @Override
            public PreparedStatement createPreparedStatement(Connection con) throws SQLException {
                PreparedStatement ps = con.prepareStatement("insert into vid_info(uid) values(?)", Statement.RETURN_GENERATED_KEYS);
                ps.setLong(1, uid);
                return ps;
            }
        }, keyHolder);

        if (ret > 0 && keyHolder.getKey() != null) {
            vid = keyHolder.getKey().intValue();
        }
        // Still 0 means no row was inserted or no key came back; the exception then propagates out
        // of setVid, so the user row is not written.
        if (vid == 0) {
            log.warn("create vid error, ret:" + ret);
            throw new RuntimeException("create vid error!");
        }

        return vid;
    }

    /*
     * 最后一位表示表取模得到的序号
     */
    private int createVid(int vid, long uid, int tableIdx) {
        // Shifts vid left one bit and puts tableIdx into the freed low bit. For example, vid 5 and
        // tableIdx 1 give (5 << 1) | 1 = 11.
        int newvid = (vid << 1) | tableIdx;// 最后一位记录序号
        if (log.isDebugEnabled())
            log.debug("createVid, uid:" + uid + ", vid:" + vid + ", newvid:" + newvid + ", tableIdx:" + tableIdx);
        return newvid;
    }

    @Override
    public List<Long> batchUpdateFans2sub(final List<Long> uids, final int status) {
        // Null or empty input gives an empty, modifiable list, not null.
        if (null == uids || uids.size() == 0)
            return new ArrayList<Long>();
        // One batch per user table, each with the uids that the table holds.
        Map<Long, List<Long>> tableUids = new HashMap<Long, List<Long>>();
        // Groups uids by table so that each table gets one batch through its own template.
        for (Long uid : uids) {
            long idx = getUserTableIdx(uid);
            if (!tableUids.containsKey(idx))
                tableUids.put(idx, new ArrayList<Long>());
            tableUids.get(idx).add(uid);
        }
        List<Long> failUids = new ArrayList<Long>();
        for (Map.Entry<Long, List<Long>> table : tableUids.entrySet()) {
            long idx = table.getKey();
            final List<Long> batchUids = table.getValue();
            String tblSuffix = getTblSuffix(idx);
            StringBuilder sql = new StringBuilder(128).append("UPDATE user_info_" + tblSuffix + " set fans2sub=? where uid=?");
            // Starts empty so that res is always assigned; on success it is replaced by one count
            // per uid in batchUids.
            int[] res = new int[] {};
            try {
                res = getUserJt(idx).batchUpdate(sql.toString(), new BatchPreparedStatementSetter() {

                    public void setValues(PreparedStatement ps, int i) throws SQLException {
                        // status is an int widened to long for the fans2sub column.
                        ps.setLong(1, status);
                        ps.setLong(2, batchUids.get(i));
                    }

                    public int getBatchSize() {
                        return batchUids.size();
                    }
                });
            } catch (Exception e) {
                log.error("Batch update user status exception!", e);
                // Any batch failure returns null and drops failures already collected. Batches
                // already sent for earlier tables are not undone here.
                return null;
            }
            // Only a count of exactly 0 marks a uid as failed. JDBC's SUCCESS_NO_INFO (-2) and any
            // positive count are treated as success.
            for (int i = 0; i < batchUids.size(); i++) {
                if (res[i] == 0)
                    failUids.add(batchUids.get(i));
            }
        }
        return failUids;

    }

    /**
     * Sets the template that generateVid uses; it is needed before setVid has to create a vid.
     */
    public void setJt(JdbcTemplate jt) {
        this.jt = jt;
    }
}
