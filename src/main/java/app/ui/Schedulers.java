package app.ui;

import androidx.work.impl.WorkDatabase;

import java.util.ArrayList;
import java.util.List;

public abstract class Schedulers {
    public static final int DEFAULT_VALUE;

    static {
        DEFAULT_VALUE = 0;
        LogTags.tagFor("Schedulers");
    }

    // Marks eligible work as scheduled in one transaction, then passes it to the schedulers.
    public static void scheduleWork(SchedulerConfig config, WorkDatabase workDatabase, List schedulers) {
        // A null or empty scheduler list does nothing, not even database access.
        if(schedulers != null && schedulers.size() != 0) {
            WorkSpecQueries queries = workDatabase.workSpecDao();
            // Both queries and the marking share one transaction. Schedulers are called only after
            // it ends.
            workDatabase.beginTransaction();
            ArrayList eligible;
            ArrayList allEligible;
            try {
                eligible = ((WorkSpecQueriesImpl)queries).eligibleForScheduling(config.maxScheduled);
                allEligible = ((WorkSpecQueriesImpl)queries).allEligibleForScheduling();
                if(eligible.size() > 0) {
                    // All items marked in one call share the same timestamp.
                    long now = System.currentTimeMillis();
                    for(Object object0: eligible) {
                        ((WorkSpecQueriesImpl)queries).markScheduled(((WorkSpecEntry)object0).id, now);
                    }
                }
                workDatabase.setTransactionSuccessful();
            }
            finally {
                workDatabase.endTransaction();
            }
            if(eligible.size() > 0) {
                WorkSpecEntry[] eligibleSpecs = (WorkSpecEntry[])eligible.toArray(new WorkSpecEntry[eligible.size()]);
                for(Object object1: schedulers) {
                    // Limited schedulers get only the batch capped at maxScheduled.
                    if(((WorkScheduler)object1).hasLimitedSlots()) {
                        ((WorkScheduler)object1).schedule(eligibleSpecs);
                    }
                }
            }
            if(allEligible.size() > 0) {
                WorkSpecEntry[] allEligibleSpecs = (WorkSpecEntry[])allEligible.toArray(new WorkSpecEntry[allEligible.size()]);
                for(Object object2: schedulers) {
                    // Unlimited schedulers get every eligible item, whether marked above or not.
                    if(!((WorkScheduler)object2).hasLimitedSlots()) {
                        ((WorkScheduler)object2).schedule(allEligibleSpecs);
                    }
                }
            }
        }
    }
}
