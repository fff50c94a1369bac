/*
 * Fetches server messages for a logged-in user on a background thread. It keeps only entries with
 * non-blank content and hands them to the UI thread. There they appear one at a time in
 * non-cancelable dialogs, each with a "page / total" counter. The button on each dialog advances
 * to the next message. After the last one, the ids are posted back as read on another thread. Two
 * static flags, one blocking a second fetch and one blocking a second dialog chain, keep the check
 * from running twice at once. Any network or parse failure is swallowed and shows nothing.
 */
package com.valronix.ledger.ui;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.valronix.ledger.R;
import com.valronix.ledger.data.Settings;
import com.valronix.ledger.sync.ApiClient;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MessageManager {
    /**
     * Set for the whole life of the fetch thread. With messages to show, it is cleared on the UI
     * thread once showNext has set showing; otherwise in the finally block.
     */
    private static final AtomicBoolean checking = new AtomicBoolean(false);
    /**
     * True from the first dialog shown until the chain ends or the activity is finishing. It is
     * written from the UI thread.
     */
    private static boolean showing;

    private MessageManager() {
    }

    public static boolean isShowing() {
        return showing;
    }

    public static void checkAsync(Activity activity) {
        // A chain already on screen blocks a new fetch, so the same messages are not queued twice.
        if (activity == null || activity.isFinishing() || showing) return;
        Settings settings = new Settings(activity);
        if (!settings.isLoggedIn()) return;
        // compareAndSet lets only one caller start a fetch. Callers that lose the race return at
        // once.
        if (!checking.compareAndSet(false, true)) return;
        // Server and token are read here on the calling thread, so the worker never touches
        // Settings for them.
        String server = settings.serverUrl();
        String token = settings.token();

        new Thread(() -> {
            List<Message> messages = new ArrayList<>();
            try {
                JSONObject root = ApiClient.messages(server, token);
                JSONArray list = root.optJSONArray("messages");
                if (list != null) {
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject item = list.optJSONObject(i);
                        if (item == null) continue;
                        String content = item.optString("content", "").trim();
                        if (content.isEmpty()) continue;
                        Message message = new Message();
                        message.id = item.optLong("id", 0);
                        message.content = content;
                        messages.add(message);
                    }
                }
            } catch (Exception ignored) {
            } finally {
                if (messages.isEmpty()) checking.set(false);
            }
            if (messages.isEmpty()) return;
            // showNext must run on the UI thread because it builds and shows dialogs.
            activity.runOnUiThread(() -> {
                showNext(activity, settings, messages, 0);
                checking.set(false);
            });
        }, "valronix-messages").start();
    }

    private static void showNext(Activity activity, Settings settings, List<Message> messages, int index) {
        // If the activity is gone, the chain stops and the flag is cleared, and these messages are
        // not marked read.
        if (activity == null || activity.isFinishing()) {
            showing = false;
            return;
        }
        // Index reaches size only after the last message's button is tapped, and only then are the
        // ids reported.
        if (index >= messages.size()) {
            markRead(settings, messages);
            return;
        }
        showing = true;
        Message message = messages.get(index);
        Dialog dialog = DialogUi.create(activity, R.layout.dialog_message);
        TextView page = dialog.findViewById(R.id.message_page);
        TextView body = dialog.findViewById(R.id.message_body);
        TextView action = dialog.findViewById(R.id.message_action);
        // For the first of three messages this shows "1 / 3".
        page.setText((index + 1) + " / " + messages.size());
        body.setText(message.content);
        action.setText(index < messages.size() - 1 ? "下一条" : "知道了");
        // With cancel and outside taps disabled, the action button is the only way to advance.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        action.setOnClickListener(v -> {
            dialog.dismiss();
            showNext(activity, settings, messages, index + 1);
        });
        dialog.setOnDismissListener(d -> {
            // Only the last dialog clears the flag, because each earlier dismissal is followed at
            // once by the next dialog.
            if (index >= messages.size() - 1) showing = false;
        });
        DialogUi.show(dialog, activity);
    }

    private static void markRead(Settings settings, List<Message> messages) {
        JSONArray ids = new JSONArray();
        for (Message message : messages) {
            // Ids of 0, the default when "id" is missing, are never reported.
            if (message.id > 0) ids.put(message.id);
        }
        // The flag is cleared before the network call, so a new check may start while the read
        // request is still in flight.
        showing = false;
        if (ids.length() == 0) return;
        String server = settings.serverUrl();
        String token = settings.token();
        new Thread(() -> {
            try {
                ApiClient.markMessagesRead(server, token, ids);
            } catch (Exception ignored) {
            }
        }, "valronix-messages-read").start();
    }

    private static final class Message {
        long id;
        String content;
    }
}
