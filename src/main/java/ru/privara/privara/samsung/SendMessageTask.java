/*
 * Runnable that writes one text message to a watch socket channel off the calling thread, skipping
 * a null message and only printing any send failure.
 */
package ru.privara.privara.samsung;

final class SendMessageTask implements Runnable {
    private final String TAG = "SendMessageToGear";

    private final GearSocket socket;
    private final String message;
    private final int channelId;

    SendMessageTask(int channelId, String message, GearSocket socket) {
        this.message = message;
        this.socket = socket;
        this.channelId = channelId;
    }

    @Override
    public final void run() {
        try {
            if (this.message != null) {
                this.socket.send(this.channelId, this.message.getBytes());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
