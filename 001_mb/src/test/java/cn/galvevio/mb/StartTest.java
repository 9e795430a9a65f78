/*
 * Checks that the Spring context behind TestEnv starts, that nodeService can open a user and read
 * it back, and that TestConfig.main prints "started up" to standard output.
 */
package cn.galvevio.mb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import cn.galvevio.mb.service.NodeService;

public class StartTest {

    @Test
    public void contextStartsAndOpensAUser() {
        NodeService nodeService = TestEnv.bean("nodeService");
        long uid = TestEnv.newUid();
        assertTrue(nodeService.open(uid).contains("\"uid\":" + uid));
        assertEquals(uid, nodeService.getUserInfo(uid).uid);
    }

    @Test
    public void mainPrintsStartedUp() {
        TestEnv.ctx();
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // System.out is swapped for a buffer so main's output can be searched, and finally
        // restores it so later output reaches the console.
        System.setOut(new PrintStream(buf, true));
        try {
            TestConfig.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertTrue(buf.toString().contains("started up"));
    }
}
