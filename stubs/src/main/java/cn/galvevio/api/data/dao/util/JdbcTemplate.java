package cn.galvevio.api.data.dao.util;

/**
 * Stand-in for the platform's JdbcTemplate: Spring's, plus queryForInt and queryForLong. A NULL
 * result gives 0; no row throws EmptyResultDataAccessException.
 */
public class JdbcTemplate extends org.springframework.jdbc.core.JdbcTemplate {

    public int queryForInt(String sql, Object[] args) {
        return (int) queryForLong(sql, args);
    }

    public long queryForLong(String sql, Object[] args) {
        Long v = queryForObject(sql, Long.class, args);
        return v == null ? 0 : v;
    }
}
