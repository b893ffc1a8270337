package com.solrovia.garrabex.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.ui.MediumPriorityAsyncTask;

/** The task contract the app's background work rests on: one run, result on the main thread, cancel. */
@RunWith(RobolectricTestRunner.class)
public class PriorityAsyncTaskTest {

    private static class SumTask extends MediumPriorityAsyncTask<Integer, Void, Integer> {
        final List<String> calls = new ArrayList<>();
        volatile Integer delivered;

        @Override
        protected void onPreExecute2() {
            calls.add("pre:" + (Looper.myLooper() == Looper.getMainLooper()));
        }

        @Override
        protected Integer doInBackground(Integer... values) {
            int sum = 0;
            for (int v : values) {
                sum += v;
            }
            return sum;
        }

        @Override
        protected void onPostExecute(Integer result) {
            calls.add("post:" + (Looper.myLooper() == Looper.getMainLooper()));
            delivered = result;
        }

        @Override
        protected void onCancelled(Integer result) {
            calls.add("cancelled");
            super.onCancelled(result);
        }
    }

    private static void awaitResult(SumTask task) throws Exception {
        for (int i = 0; i < 200 && task.delivered == null && !task.calls.contains("cancelled"); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void runsInTheBackgroundAndDeliversOnTheMainThread() throws Exception {
        SumTask task = new SumTask();
        task.execute(2, 3, 4);
        assertEquals(9, (int) task.get2());
        awaitResult(task);
        assertEquals(Integer.valueOf(9), task.delivered);
        assertEquals("pre:true", task.calls.get(0));
        assertEquals("post:true", task.calls.get(1));
        assertEquals(PriorityAsyncTask.Status.FINISHED, task.getStatus2());
    }

    @Test
    public void aTaskRunsOnlyOnce() throws Exception {
        SumTask task = new SumTask();
        task.execute(1);
        try {
            task.execute(1);
            fail("second execute must be refused");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void aCancelledTaskReportsCancelledInsteadOfAResult() throws Exception {
        SumTask task = new SumTask();
        assertTrue(task.cancel2(true));
        assertTrue(task.isCancelled());
        task.execute(5);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        awaitResult(task);
        assertTrue(task.calls.contains("cancelled"));
        assertFalse(task.calls.contains("post:true"));
    }

    @Test(expected = IllegalStateException.class)
    public void aPriorityOutsideOneToFiveIsRefused() {
        new PriorityAsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }

            @Override
            protected int getPriority() {
                return 9;
            }
        };
    }
}
