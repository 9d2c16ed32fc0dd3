/*
 * Keeps a queue of local notifications while the app runs and turns them into alarms only while
 * the app is not in front. AddToQueue stores or replaces an entry by id. onPause and onDestroy
 * cancel the previous alarms and schedule every queued entry through LocalNotificationAdapter, and
 * onResume cancels them again so none fire while the app is in use. AddImportant skips the queue
 * and schedules at once.
 */
package com.obrivo.notifications;

import com.obrivo.external.Utils;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocalNotificationMng {

    static private LocalNotificationMng instance = new LocalNotificationMng();

	static public LocalNotificationMng GetInstance(){
		return instance;
	}

    public LocalNotificationMng()
    {
        // The synchronized wrapper locks on itself, the same lock the synchronized block in
        // AddToQueue takes. The copy-on-write list gives iterators a snapshot, so removing or
        // adding during a loop does not throw.
        _listQueues = Collections.synchronizedList(new CopyOnWriteArrayList<NotificationQueue>());
    }

    class NotificationQueue {
        public String id;
        public String title;
        public String text;
        public String time;
    }

    public List<NotificationQueue> _listQueues;

    public void AddToQueue(String id, String title, String text, String time)
    {
        Utils.Log("LocalNotificationMng.AddToQueue: " + id + " / " + time);
        synchronized (_listQueues) {
            // An existing entry with the same id is removed, so queuing id "5" twice keeps only
            // the later title, text and time.
            for (NotificationQueue notQueue : _listQueues) {
                if (notQueue.id.equals(id))
                    _listQueues.remove(notQueue);
            }

            NotificationQueue notQueue = new NotificationQueue();
            notQueue.id = id;
            notQueue.title = title;
            notQueue.text = text;
            notQueue.time = time;
            _listQueues.add(notQueue);
        }
    }


    /**
     * Its alarm uses request code 1000 plus the id, so onResume and HandleAllQueues do not cancel
     * it.
     */
    public void AddImportant(String id, String title, String text, String time)
    {
        LocalNotificationAdapter.GetInstance().CreateScheduledNotificationUncancelable(id, title, text, time);
    }

    void HandleAllQueues()
    {
        // Each entry has its own try, so one bad time does not stop the rest. The queue is not
        // cleared, so entries are scheduled again on every pause; the alarms set before are
        // cancelled first, so a pause followed by destroy sets each entry once.
        LocalNotificationAdapter.GetInstance().CancelShceduledNotifications();
        for(NotificationQueue queue : _listQueues) {
            try {
                Utils.Log( " LocalNotificationAdapter.GetInstance().CreateScheduledNotification: " + queue.time);
                LocalNotificationAdapter.GetInstance().CreateScheduledNotification(queue.id, queue.title, queue.text, queue.time);
            }
            catch(Exception ex)
            {
                Utils.Log("LocalNotificationMng.HandleAllQueues failed for " + queue.id + ": " + ex);
            }
        }
    }

    public void onResume()
    {
        LocalNotificationAdapter.GetInstance().CancelShceduledNotifications();
    }

    public void onPause()
    {
        HandleAllQueues();
    }

    public void onDestroy()
    {
        HandleAllQueues();
    }


}
