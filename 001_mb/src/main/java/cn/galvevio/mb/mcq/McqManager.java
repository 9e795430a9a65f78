/*
 * Holds process-wide on/off switches as static AtomicBooleans that any thread can read or flip
 * without locking, plus a text status report. Most switches are public fields changed directly by
 * other code. UPDATE_DB and WRITE_TO_RECOVERY_MCQ are private and change only as a pair through
 * the recovery methods. The statistics switch is not a field here; it is forwarded to
 * UseTimeStasticsMonitor's pause flag.
 */
package cn.galvevio.mb.mcq;

import cn.galvevio.api.commons.util.UseTimeStasticsMonitor;

import java.util.concurrent.atomic.AtomicBoolean;

public class McqManager {

    /**
     * Starts false, unlike most switches, so reading stays off until startReadAll is called;
     * POST_BATCH2CONTACT_CHANGE is the other switch that starts false.
     */
    public static AtomicBoolean IS_ALL_READ = new AtomicBoolean(false);
    public static AtomicBoolean FIREHOSE_PROCESS = new AtomicBoolean(true);
    public static AtomicBoolean NOTICE_PROCESS = new AtomicBoolean(true);
    public static AtomicBoolean WEBIM_WRITE = new AtomicBoolean(true);
    public static AtomicBoolean CREDIT_WRITE = new AtomicBoolean(true);
    public static AtomicBoolean SEARCH_WRITE = new AtomicBoolean(true);
    public static AtomicBoolean MOBILE_WRITE = new AtomicBoolean(true);
    public static AtomicBoolean DOUBLE_VERIFY = new AtomicBoolean(true);
    public static AtomicBoolean READ_WEBIM_MCQ = new AtomicBoolean(true);
    public static AtomicBoolean READ_SEARCH_MCQ = new AtomicBoolean(true);
    public static AtomicBoolean HANDLER_ENABLE = new AtomicBoolean(true);
    public static AtomicBoolean WHITE_NOT_PROCESS_COUNT = new AtomicBoolean(true);
    public static AtomicBoolean SAVE_INVALID_CONTENT_AS_UNICODE = new AtomicBoolean(true);
    public static AtomicBoolean PRINT_SCRIBE_LOG = new AtomicBoolean(true);
    public static AtomicBoolean PRINT_DELETE_DM_IDS = new AtomicBoolean(true);
    public static AtomicBoolean POST_BATCH2CONTACT_CHANGE = new AtomicBoolean(false);
    public static AtomicBoolean SAVE_OUTBOX_MESSAGES = new AtomicBoolean(true);
    public static AtomicBoolean SAVE_INBOX_MESSAGES = new AtomicBoolean(true);

    public static void stopReadAll() {
        // compareAndSet changes the flag only when it holds the opposite value, so repeated calls
        // are no-ops and the end state is the same as a plain set(false).
        IS_ALL_READ.compareAndSet(true, false);
    }

    public static void startReadAll() {
        IS_ALL_READ.compareAndSet(false, true);
    }

    public static void startStatic(){
        // Starting statistics means un-pausing the monitor, so start and stop map to pause false
        // and pause true.
        UseTimeStasticsMonitor.setPause(false);
    }

    public static void stopStatic(){
        UseTimeStasticsMonitor.setPause(true);
    }    

    private static AtomicBoolean UPDATE_DB = new AtomicBoolean(true);

    public static AtomicBoolean UPDATE_COUNTER = new AtomicBoolean(true);

    private static AtomicBoolean WRITE_TO_RECOVERY_MCQ = new AtomicBoolean(false);

    /**
     * Switches to writing into the recovery mcq and stops db updates.
     */
    public static void setWriteToRecvoeryMcq(){
        // Recovery is switched on before db updates are switched off, and the reset uses the
        // reverse order, so a concurrent reader between the two writes sees both flags true, never
        // both false.
        WRITE_TO_RECOVERY_MCQ.set(true);
        UPDATE_DB.set(false);
    }

    public static void resetWriteToRecvoeryMcq(){
        UPDATE_DB.set(true);
        WRITE_TO_RECOVERY_MCQ.set(false);
    }


    public static boolean isUpdateDB() {
        return UPDATE_DB.get();
    }

    public static boolean isUpdateCounter(){
        return UPDATE_COUNTER.get();
    }

    public static boolean isWriteToRecoveryMcq(){
        return WRITE_TO_RECOVERY_MCQ.get();
    }

    public static String status(){
        // Reports six of the switches plus the monitor status, one "label :value" per line ended
        // by CRLF; the monitor status comes last, with no trailing line break.
        StringBuilder sb = new StringBuilder(64);
        
        // read status
        sb.append("mq read status :")
            .append(IS_ALL_READ.get())
            .append("\r\n")
            .append("webim read status :")
            .append(READ_WEBIM_MCQ.get())
            .append("\r\n");
        
        // write status
        sb.append("firehose write status :").append(FIREHOSE_PROCESS.get())
            .append("\r\n")
            .append("notice write status :").append(NOTICE_PROCESS.get())
            .append("\r\n");

        //db status
        sb.append("update db status :").append(UPDATE_DB.get())
            .append("\r\n");

        // recovery status
        sb.append("write to recovery mcq status :").append(WRITE_TO_RECOVERY_MCQ.get())
            .append("\r\n");

        // static
        sb.append(" static status :")
                .append(UseTimeStasticsMonitor.getStatus());

        return sb.toString();
    }
}
