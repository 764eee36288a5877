/*
 * Tracks a batch of items as they move through the clip, face-tracking and render stages, and
 * estimates how long the rest will take. update records stage changes and in-stage progress with
 * timestamps under the object's lock, then calls onChange. The estimators compare measured stage
 * durations with the configured costs to get a rate per stage. They scale the remaining work by
 * those rates and replay it in simulate, which also backs the static estimate made before any work
 * starts. completionFraction and statusText read the same per-item arrays for display.
 */
package app.ui;

import java.util.ArrayList;

// Item stages: 0 not started, 1 getting clip, 2 tracking faces, 3 rendering, 4 done.
public final class JobProgressTracker {
    /**
     * The item count comes from weights, and statusText needs clipIndices to be at least as long.
     */
    public final int count;
    public final int[] clipIndices;
    public final double[] weights;
    public final boolean trackFaces;
    public final StageCosts costs;
    public final int parallelism;
    /**
     * Current stage of each item, 0 to 4; it only moves forward.
     */
    public final int[] stages;
    /**
     * Start time in ms of each stage for each item, indexed by stage 0 to 4; 0 means the stage was
     * never entered.
     */
    public final long[][] stageStarts;
    /**
     * Progress within the current stage, from 0 to 1; it resets to 0 on each stage change.
     */
    public final double[] progress;
    /**
     * Highest fraction completionFraction has returned so far.
     */
    public double lastFraction;
    public final long startTime;
    public UpdateCallback onChange;
    /**
     * Time at which an item's clip stage first reached full progress, 0 until then.
     */
    public final long[] readyTimes;

    public JobProgressTracker(int[] clipIndices, double[] weights, boolean trackFaces, StageCosts costs, int parallelism, long startTime) {
        this.count = weights.length;
        this.clipIndices = clipIndices;
        this.weights = weights;
        this.trackFaces = trackFaces;
        this.costs = costs;
        // Zero or negative parallelism becomes 1.
        this.parallelism = Math.max(1, parallelism);
        this.stages = new int[this.count];
        this.progress = new double[this.count];
        this.stageStarts = new long[this.count][5];
        this.readyTimes = new long[this.count];
        this.startTime = startTime;
    }

    // Estimates the seconds needed to process all items from scratch.
    public static double estimateTotalSeconds(double[] weights, boolean trackFaces, StageCosts costs, int parallelism) {
        int itemCount = weights.length;
        // Column 0 stays unused, so columns 1 to 3 line up with the stage numbers.
        double[][] remaining = new double[itemCount][4];
        int[] itemStages = new int[itemCount];
        for(int item = 0; item < itemCount; ++item) {
            remaining[item][1] = costs.clipSeconds;
            // Without face tracking this stage costs nothing, and simulate skips it.
            remaining[item][2] = trackFaces ? weights[item] * costs.trackingFactor : 0.0;
            remaining[item][3] = weights[item] * costs.renderFactor;
        }
        // All items start at stage 0, so none takes a slot before the fill loop. Example: one item
        // of weight 2 with clip 1 s, tracking factor 0.5 and render factor 0.25 needs 4 clip
        // ticks, 4 tracking ticks and 2 render ticks, which gives 2.5 s.
        return JobProgressTracker.simulate(remaining, itemStages, Math.max(1, parallelism));
    }

    // Steps through the remaining work in 0.25 s ticks, running up to parallelism items at once
    // and face tracking on one item at a time; returns the simulated seconds.
    public static double simulate(double[][] remaining, int[] itemStages, int parallelism) {
        int itemCount = remaining.length;
        ArrayList<Integer> active = new ArrayList<>();
        boolean[] finished = new boolean[itemCount];
        for(int item = 0; item < itemCount; ++item) {
            // Items already done, or with under 1e-9 s left in total, never take a slot.
            if(itemStages[item] == 4 || remaining[item][1] + remaining[item][2] + remaining[item][3] <= 1e-09) {
                finished[item] = true;
            }
        }
        for(int item = 0; item < itemCount; ++item) {
            // Items already past stage 0 get slots first, in index order, up to parallelism.
            if(!finished[item] && itemStages[item] != 0 && active.size() < parallelism) {
                active.add(item);
            }
        }
        double elapsed = 0.0;
        int next = 0;
        int tracking = -1;
        // The loop stops after 400000 ticks, so an estimate never exceeds 100000 s.
        for(int step = 0; step < 400000; ++step) {
            // Free slots are filled by scanning forward from next, skipping finished and already
            // active items. Items are taken in index order, and next never moves back.
            while(active.size() < parallelism) {
                while(true) {
                    if(next >= itemCount) {
                        break;
                    }
                    if(!finished[next] && !active.contains(next)) {
                        break;
                    }
                    ++next;
                }
                if(next >= itemCount) {
                    break;
                }
                active.add(next);
                ++next;
            }
            if(active.isEmpty()) {
                return elapsed;
            }
            // Loops over a copy because finishing items are removed from active inside the loop.
            ArrayList<Integer> snapshot = new ArrayList<>(active);
            for(Integer entry: snapshot) {
                int item = entry;
                double[] left = remaining[item];
                double clipLeft = left[1];
                if(clipLeft > 1e-09) {
                    // Each tick works only on the item's first unfinished stage. A stage that ends
                    // part way through a tick does not pass its leftover time to the next stage.
                    left[1] = clipLeft - 0.25;
                }
                else {
                    double trackingLeft = left[2];
                    if(trackingLeft > 1e-09) {
                        // Only one item tracks faces at a time. It keeps the lock until its
                        // tracking time runs out, and any other item that needs tracking stalls
                        // for that tick.
                        if(tracking == -1 || tracking == item) {
                            left[2] = trackingLeft - 0.25;
                            if(left[2] <= 1e-09) {
                                tracking = -1;
                            }
                            else {
                                tracking = item;
                            }
                        }
                    }
                    else {
                        double renderLeft = left[3];
                        if(renderLeft > 1e-09) {
                            left[3] = renderLeft - 0.25;
                            if(left[3] > 1e-09) {
                                // Render time still left keeps the item active.
                                continue;
                            }
                        }
                        // An item leaves active in the tick its render time reaches zero, or at
                        // once if none was left, so its slot is filled on the next tick. remove is
                        // given the Integer, so it removes by value rather than by position.
                        finished[item] = true;
                        active.remove(entry);
                    }
                }
            }
            elapsed += 0.25;
        }
        // Reached only when the tick limit runs out.
        return elapsed;
    }

    // Ratio of measured to expected time for a stage, clamped to [0.4, 3.0].
    public final synchronized double stageRate(int stage, long now) {
        // expected sums the configured seconds for work done so far, and actual sums the measured
        // seconds for that work.
        double expected = 0.0;
        double actual = 0.0;
        for(int item = 0; item < this.count; ++item) {
            long started = this.stageStarts[item][stage];
            if(started != 0L) {
                double cost = this.stageCost(item, stage);
                if(!(cost <= 0.0)) {
                    long ended = this.stageEndTime(item, stage);
                    double seconds = 0.0;
                    // An unfinished stage counts only for an item still in it and past 15%
                    // progress. It is credited with cost times progress against the time since it
                    // started; below 15% it adds nothing.
                    if(ended == 0L) {
                        if(this.stages[item] != stage) {
                            continue;
                        }
                        double fraction = this.progress[item];
                        if(fraction >= 0.15) {
                            expected += cost * fraction;
                            seconds = (now - this.stageStarts[item][stage]) / 1000.0;
                        }
                    }
                    else {
                        // A finished stage counts its full cost against its measured duration.
                        expected += cost;
                        seconds = (ended - started) / 1000.0;
                    }
                    actual += seconds;
                }
            }
        }
        // Under 3 s of expected work is too little data, so the rate stays at 1.0.
        if(expected < 3.0) {
            return 1.0;
        }
        // Example: expected 10 s and actual 15 s give 1.5; actual 50 s gives 5.0, which is clamped
        // to 3.0.
        return Math.max(0.4, Math.min(3.0, actual / expected));
    }

    public final synchronized String statusText() {
        StringBuilder builder = new StringBuilder();
        int done = 0;
        for(int item = 0; item < this.count; ++item) {
            if(this.stages[item] == 4) {
                ++done;
            }
        }
        // With several items this gives, for example, "2 of 5 done"; a single finished item gives
        // "Done".
        builder.append(this.count == 1 ? (done == 1 ? "Done" : "Short 1") : done + " of " + this.count + " done");
        for(int item = 0; item < this.count; ++item) {
            int stage = this.stages[item];
            // Each item in progress adds a part such as " · #3 rendering 40%", numbered by its
            // clipIndices entry plus one. Stage 1 shows no percentage and reads "waiting" once its
            // clip progress is full.
            if(stage != 0 && stage != 4) {
                String label = stage == 1 ? (this.progress[item] >= 1.0 ? "waiting" : "getting clip") : (stage == 2 ? "tracking faces" : "rendering");
                builder.append(" \u00b7 #");
                builder.append(this.clipIndices[item] + 1);
                builder.append(' ');
                builder.append(label);
                if(stage != 1) {
                    builder.append(' ');
                    builder.append(Math.round(this.progress[item] * 100.0));
                    builder.append('%');
                }
            }
        }
        return builder.toString();
    }

    // Time the item left the given stage, or 0 if it has not yet.
    public final long stageEndTime(int item, int stage) {
        // A clip stage ends at the moment its progress reached 1, if that was recorded. Otherwise
        // a stage ends when the next recorded stage started.
        if(stage == 1) {
            long ready = this.readyTimes[item];
            if(ready != 0L) {
                return ready;
            }
        }
        // Takes the first later stage that has a start time. update stamps every skipped stage
        // with the same time, so a jump from stage 1 to stage 3 ends stage 1 at the time stage 3
        // began.
        for(int later = stage + 1; later <= 4; ++later) {
            long started = this.stageStarts[item][later];
            if(started != 0L) {
                return started;
            }
        }
        return 0L;
    }

    public final synchronized double completionFraction(long now) {
        boolean allDone = true;
        for(int item = 0; item < this.count; ++item) {
            if(this.stages[item] != 4) {
                allDone = false;
            }
        }
        // The fraction reaches 1.0 only when every item is at stage 4; an empty batch counts as
        // all done.
        if(allDone) {
            this.lastFraction = 1.0;
            return 1.0;
        }
        double elapsed = Math.max(0.0, (now - this.startTime) / 1000.0);
        double remaining = this.estimateRemainingSeconds(now);
        double total = elapsed + remaining;
        // Example: 30 s elapsed and 90 s estimated left give 0.25; a total of zero gives 0.
        double fraction = !(total <= 0.0) ? elapsed / total : 0.0;
        // Held below 1 until every item is done.
        double capped = Math.min(0.995, fraction);
        double previous = this.lastFraction;
        // Never moves backwards.
        this.lastFraction = Math.max(previous, capped);
        return this.lastFraction;
    }

    /**
     * Averages the measured seconds over items that have finished the stage. When weighted, it
     * divides by their summed weights instead of their count, which gives seconds per unit of
     * weight.
     */
    public final synchronized double averageStageSeconds(int stage, boolean weighted) {
        double totalWeight = 0.0;
        double totalSeconds = 0.0;
        for(int item = 0; item < this.count; ++item) {
            if(this.stageStarts[item][stage] != 0L) {
                long ended = this.stageEndTime(item, stage);
                if(ended != 0L) {
                    totalSeconds += (ended - this.stageStarts[item][stage]) / 1000.0;
                    totalWeight += weighted ? this.weights[item] : 1.0;
                }
            }
        }
        // NaN when no item has finished the stage.
        return totalWeight <= 0.0 ? Double.NaN : totalSeconds / totalWeight;
    }

    public final synchronized double estimateRemainingSeconds(long now) {
        // Each stage's measured rate scales that stage's remaining cost.
        double clipRate = this.stageRate(1, now);
        double trackingRate = this.stageRate(2, now);
        double renderRate = this.stageRate(3, now);
        double[][] remaining = new double[this.count][4];
        int[] itemStages = new int[this.count];
        for(int item = 0; item < this.count; ++item) {
            itemStages[item] = this.stages[item];
            for(int stage = 1; stage <= 3; ++stage) {
                double rate = stage == 1 ? clipRate : (stage == 2 ? trackingRate : renderRate);
                int current = this.stages[item];
                // Earlier stages and finished items need nothing. The current stage needs its cost
                // times the unfinished part, and later stages need their full cost. Example: a
                // render cost of 8 s at 25% progress leaves 6 s, which a rate of 1.5 turns into 9
                // s.
                double left = stage < current || current == 4 ? 0.0 : (stage == current ? this.stageCost(item, stage) * (1.0 - this.progress[item]) : this.stageCost(item, stage));
                remaining[item][stage] = left * rate;
            }
        }
        // Passing the real stages lets items already under way take simulation slots first.
        return JobProgressTracker.simulate(remaining, itemStages, this.parallelism);
    }

    public final void update(int item, int stage, double fraction) {
        long now = System.currentTimeMillis();
        synchronized(this) {
            // Out-of-range items, moves to an earlier stage and updates to finished items are
            // ignored, and onChange is not called for them.
            if(item < 0 || item >= this.count) {
                return;
            }
            int current = this.stages[item];
            if(stage < current || current == 4) {
                return;
            }
            if(stage > current) {
                // Every stage up to the new one gets the same start time if it has none, so
                // skipped stages count as zero length.
                for(int entered = current + 1; entered <= stage; ++entered) {
                    long[] starts = this.stageStarts[item];
                    if(starts[entered] == 0L) {
                        starts[entered] = now;
                    }
                }
                // Ensures stage 1 has a start time once an item has advanced at all.
                long[] starts = this.stageStarts[item];
                if(starts[1] == 0L) {
                    starts[1] = now;
                }
                this.stages[item] = stage;
                // Progress restarts at 0 in the new stage before the fraction is applied.
                this.progress[item] = 0.0;
            }
            if(stage != 4) {
                // fraction is clamped to the range 0 to 1, and progress never falls within a
                // stage; at stage 4 it stays 0.
                this.progress[item] = Math.max(this.progress[item], Math.min(1.0, Math.max(0.0, fraction)));
            }
            // Marks the first moment the clip stage is complete, which stageEndTime uses as that
            // stage's end.
            if(stage == 1 && this.progress[item] >= 1.0 && this.readyTimes[item] == 0L) {
                this.readyTimes[item] = now;
            }
        }
        // The callback runs after the lock has been released.
        UpdateCallback callback = this.onChange;
        if(callback != null) {
            callback.run();
        }
    }

    /**
     * Configured seconds for one stage of one item. Clip is a flat cost, tracking and render scale
     * with the item's weight, tracking is 0 when it is disabled, and any other stage is 0.
     */
    public final double stageCost(int item, int stage) {
        StageCosts stageCosts = this.costs;
        if(stage == 1) {
            return stageCosts.clipSeconds;
        }
        switch(stage) {
            case 2: {
                return this.trackFaces ? stageCosts.trackingFactor * this.weights[item] : 0.0;
            }
            case 3: {
                return stageCosts.renderFactor * this.weights[item];
            }
            default: {
                return 0.0;
            }
        }
    }
}
