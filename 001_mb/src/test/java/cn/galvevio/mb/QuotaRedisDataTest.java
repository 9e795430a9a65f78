/*
 * Checks QuotaRedisData: parsing its comma-separated letter:value string, and packing a vid and a
 * fan uid into one long pair key, either directly or through UserStorage.
 */
package cn.galvevio.mb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import cn.galvevio.mb.exception.ExcepFactor;
import cn.galvevio.mb.module.QuotaRedisData;
import cn.galvevio.mb.service.NodeService;
import cn.galvevio.mb.storage.UserStorage;

/**
 * QuotaRedisData parsing and keys.
 */
public class QuotaRedisDataTest {

    @Test
    public void parsesEntriesAndResets() {
        // M:40000 reads back as -25536, which is 40000 minus 65536, so last-day limit keeps only
        // 16 bits; the unknown X:9 and the bare Q entries do not stop parsing.
        QuotaRedisData data = new QuotaRedisData("L:5,S:3,U:100,M:40000,P:0,X:9,Q");
        assertEquals(5, data.getLimit());
        assertEquals(3, data.getSub());
        assertEquals(-25536, data.getLastDayLimit());
        assertTrue(data.isUnsubscribe());
        assertTrue(data.isSubscribe());
        // set replaces every field, so L, absent from the new string, reads 0; set(null) clears
        // the rest.
        data.set("T:2,P:7");
        assertEquals(0, data.getLimit());
        assertEquals(2, data.getLastDaySub());
        assertEquals(7, data.getPingpong());
        assertFalse(data.isSubscribe());
        data.set(null);
        assertEquals(0, data.getPingpong());
    }

    @Test
    public void keysPackVidAndFan() {
        // The vid's low 24 bits go in bits 0 to 23 and its next 8 bits in the top byte, while the
        // fan's low 32 bits fill bits 24 to 55: getKey(1, 2) is 2 shifted left 24 plus 1, and the
        // 0xff12 at the top of the second fan is dropped.
        assertEquals(0x0000000002000001L, QuotaRedisData.getKey(1, 2));
        assertEquals((0x12L << 56) | (0x3456789aL << 24) | 0x345678L, QuotaRedisData.getKey(0x12345678, 0xff123456789aL));

        UserStorage users = TestEnv.bean("userStorage");
        NodeService node = TestEnv.bean("nodeService");
        long uid = TestEnv.newUid();
        // Without a vid no key can be built and E_SERVICE_UNACCESS is thrown.
        AccountTest.expect(ExcepFactor.E_SERVICE_UNACCESS, () -> QuotaRedisData.getKey(users, uid, 5));
        AccountTest.openWithVid(node, uid);
        // The batch lookup gives null for a uid without a vid instead of throwing.
        String[] keys = QuotaRedisData.getKeysByOriginUser(users, new long[] { uid + 1, uid }, 5);
        assertNull(keys[0]);
        assertEquals(String.valueOf(QuotaRedisData.getKey(users.getVid(uid), 5)), keys[1]);
    }
}
