/*
 * Writes fans files with FansFileWriter and reads them back with GroupedFansFileReader, checking
 * the path layout that PathUtil and the groupFileGenerator bean build from the Spring settings.
 * Each test calls TestEnv.ctx first so those settings are loaded before the static PathUtil
 * methods run. The expected fan lists and folder hashes are computed in the test with
 * Crc32HashStrategy, apart from the writer.
 */
package cn.galvevio.mb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.EOFException;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

import cn.galvevio.mb.util.Crc32HashStrategy;
import cn.galvevio.mb.util.DynamicPathGenerator;
import cn.galvevio.mb.util.FansFileWriter;
import cn.galvevio.mb.util.FansFileWriterFactory;
import cn.galvevio.mb.util.GroupedFansFileReader;
import cn.galvevio.mb.util.PathUtil;

/**
 * Fans files written per cell are read back by group, with the paths the Spring files set.
 */
public class FansFileTest {

    /**
     * readFansUid marks the end of data only by throwing EOFException, so that is the loop's exit;
     * the reader is closed on every path.
     */
    private static List<Long> read(GroupedFansFileReader reader) throws Exception {
        List<Long> uids = new ArrayList<Long>();
        try {
            for (;;) {
                uids.add(reader.readFansUid());
            }
        } catch (EOFException e) {
            return uids;
        } finally {
            reader.close();
        }
    }

    @Test
    public void writtenGroupsReadBackFromThisCell() throws Exception {
        TestEnv.ctx();
        long uid = TestEnv.newUid();
        Crc32HashStrategy<Long> cells = new Crc32HashStrategy<Long>();
        FansFileWriter writer = FansFileWriterFactory.createWriter(uid);
        List<Long> group1 = new ArrayList<Long>();
        List<Long> group2 = new ArrayList<Long>();
        List<Long> cell1group2 = new ArrayList<Long>();
        writer.beginGroup(1);
        for (long fan = 1; fan <= 40; fan++) {
            if (fan == 21) {
                writer.beginGroup(2);
            }
            writer.appendFansUid(fan);
            // hash(fan, 2) splits the 40 fans over two cells: cell-0 fans are expected in this
            // cell's group 1 (fans 1 to 20) or group 2 (21 to 40), and cell-1 group-2 fans are
            // kept to read from cell 1's file directly.
            if (cells.hash(fan, 2) == 0) {
                (fan <= 20 ? group1 : group2).add(fan);
            } else if (fan > 20) {
                cell1group2.add(fan);
            }
        }
        writer.close();
        long other = uid + 1;
        // Finds a uid that falls in the same one of 500 folders as uid, so both files share a
        // directory and the readers must still keep them apart.
        while (cells.hash(other, 500) != cells.hash(uid, 500)) {
            other++;
        }
        FansFileWriter otherWriter = FansFileWriterFactory.createWriter(other);
        otherWriter.beginGroup(1);
        otherWriter.appendFansUid(group1.get(0));
        otherWriter.close();

        String hash = String.valueOf(cells.hash(uid, 500));
        // The relative file path is the 500-way folder hash, then uid with suffix _0 for cell 0.
        assertEquals(hash + "/" + uid + "_0", writer.getFilePath(0));
        assertTrue(PathUtil.getPathGroupSub(uid).endsWith("/group/0/" + hash + "/" + uid + "_0"));
        assertEquals(group1, read(new GroupedFansFileReader(uid, 1)));
        // The other uid's reader returns only its own single fan.
        assertEquals(group1.subList(0, 1), read(new GroupedFansFileReader(other, 1)));
        GroupedFansFileReader reader = new GroupedFansFileReader(uid, 2);
        assertEquals(group2.size(), reader.getFansNumInGroup());
        assertEquals(group2, read(reader));
        // A group that was never begun reports zero fans.
        assertEquals(0, new GroupedFansFileReader(uid, 3).getFansNumInGroup());
        // The three-argument reader takes an explicit path, here cell 1's file under the base
        // path's 1/ directory.
        assertEquals(cell1group2, read(new GroupedFansFileReader(uid, 2, writer.getBasePath() + "/1/" + writer.getFilePath(1))));
    }

    @Test
    public void pathsFollowTheLayout() {
        TestEnv.ctx();
        String hash = String.valueOf(new Crc32HashStrategy<Long>().hash(123L, 500));
        assertTrue(PathUtil.getPathFans(123).endsWith("/fans/" + hash + "/123_0"));
        assertTrue(PathUtil.getPathSub(123).endsWith("/sub/" + hash + "/123_0"));
        assertTrue(PathUtil.getPathNonFans(123).endsWith("/nonfans/" + hash + "/123_0"));
        List<String> dirs = PathUtil.getBasePathFans("d");
        assertEquals(500, dirs.size());
        assertTrue(dirs.get(7), dirs.get(7).endsWith("/fans/7"));

        DynamicPathGenerator gen = TestEnv.bean("groupFileGenerator");
        // %1 becomes 123 and %3 the folder count 500, so $folderHash(%1,%3) turns into 123's
        // folder hash; the null second argument leaves %2 as written.
        assertEquals("x/%2/" + hash, gen.getPath("x/%2/$folderHash(%1,%3)", 123, null, 500));
        // At depth 2 both $folderHash levels expand to all their values, giving 3 times 4 distinct
        // directories.
        List<String> both = gen.getAbsolutePathByDepth("$folderHash(%1,3)/$folderHash(%1,4)/f", 2, 0);
        assertEquals(3 * 4, new HashSet<String>(both).size());
        assertTrue(both.contains(gen.getBasePath() + "2/3"));
    }

    @Test
    public void subAndGroupPathsUseTheirOwnFileCounts() throws Exception {
        TestEnv.ctx();
        long uid = TestEnv.newUid();
        // The counts set here are read by the static path methods, so finally puts them back to 1
        // for other tests.
        PathUtil counts = new PathUtil();
        counts.setSubFileNum(2);
        counts.setGroupFileNum(2);
        try {
            for (String path : new String[] { PathUtil.getPathSub(uid), PathUtil.getPathGroupSub(uid) }) {
                // Creates the _1 file beside the _0 path by replacing its last character; with a
                // count of 2 the path methods then pick the _1 file.
                File newer = new File(path.substring(0, path.length() - 1) + "1");
                newer.getParentFile().mkdirs();
                assertTrue(newer.createNewFile());
            }
            assertTrue(PathUtil.getPathSub(uid).endsWith("/" + uid + "_1"));
            assertTrue(PathUtil.getPathGroupSub(uid).endsWith("/" + uid + "_1"));
        } finally {
            counts.setSubFileNum(1);
            counts.setGroupFileNum(1);
        }
    }
}
