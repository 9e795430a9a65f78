/*
 * Sets shared writer settings through instance setters and hands out writers from static methods.
 * The setters assign static fields, so one configured instance supplies the state that every later
 * createWriter call uses. If several instances are configured, the last one's values apply to the
 * whole JVM. The config, hash strategy and target path generator must be set before createWriter.
 */
package cn.galvevio.mb.util;

public class FansFileWriterFactory {

    private int cellNum;
    private int folderNum;
    private int dataNum;
    private String pathFormat;
    private String clientPathFormat;
    private String formatFile;

    private static FansFilePathConfig config;
    private static IHashStrategy<Long> hashStrategy;
    private static DynamicPathGenerator pathGenerator;
    private static DynamicPathGenerator targetPathGenerator;

    public void setHashStrategy(IHashStrategy<Long> hashStrategy) {
        this.hashStrategy = hashStrategy;
    }

    public void setTargetPathGenerator(DynamicPathGenerator targetPathGenerator) {
        this.targetPathGenerator = targetPathGenerator;
    }

    public void setPathGenerator(DynamicPathGenerator pathGenerator) {
        this.pathGenerator = pathGenerator;
    }

    public void setConfig(FansFilePathConfig config) {
        this.config = config;
    }

    /*
     * 创建一个写入类，指定用户ID，写入时需要指定序号。
     */
    public static FansFileWriter createWriter(long uid) {
        // The writer gets the shared config both through this constructor and through setConfig;
        // both assign the same object.
        FansFileWriter writer = new FansFileWriter(uid, config);

        writer.setTargetPathGenerator(targetPathGenerator);
        writer.setCellHashStrategy(hashStrategy);
        writer.setConfig(config);
        writer.setCurrentFileSequence(0);
        writer.setCurrentFolderSequence(0);
        // Sequences start at 0 and rebase is on, so this uid's earlier files in its cell folders
        // are deleted when the writer opens its files.
        writer.setRebase(true);

        return writer;
    }

    /*
     * 创建一个读取类，返回的文件也是按组写入
     */
    public static FansFileWriter createReader(long uid) {
        // The returned writer carries only uid and config. The path generator and hash strategy
        // stay unset, and rebase stays false.
        return new FansFileWriter(uid, config);
    }
}
