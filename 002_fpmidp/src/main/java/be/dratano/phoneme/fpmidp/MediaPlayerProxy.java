/*
 * process reads args[1] as the operation and args[2] as the player id in the objects map. create
 * builds a player from the source in args[3], prepares it synchronously and stores it; the other
 * operations look the player up. Success answers an empty array, while getDuration and
 * getCurrentPosition answer one decimal string of milliseconds. finish releases every stored
 * player and empties the map.
 */
package be.dratano.phoneme.fpmidp;

import android.media.MediaPlayer;
import android.util.Log;

/**
 * Answers calls {"android.media.MediaPlayer", op, id, ...} with one MediaPlayer per id, kept in
 * objects.
 */
class MediaPlayerProxy extends AbstractProxy {

	@Override
	public String[] process(String[] args) {
		try {
			String op = args[1];
			String id = args[2];
			Log.d("PhoneME", "MediaPlayerProxy.process: method call: '" + op + "'");
			if (op.equals("create")) {
				MediaPlayer player = new MediaPlayer();
				player.setDataSource(args[3]);
				// prepare blocks until the source is ready; if it throws, nothing is stored under
				// id.
				player.prepare();
				objects.put(id, player);
				return new String[0];
			}
			// An unknown id gives a null player, and the exception below answers null.
			MediaPlayer player = (MediaPlayer) objects.get(id);
			if (op.equals("start")) {
				player.start();
				return new String[0];
			}
			if (op.equals("pause")) {
				player.pause();
				return new String[0];
			}
			if (op.equals("stop")) {
				player.stop();
				return new String[0];
			}
			if (op.equals("release")) {
				player.release();
				objects.remove(id);
				return new String[0];
			}
			if (op.equals("getDuration")) {
				return new String[] {Integer.toString(player.getDuration())};
			}
			if (op.equals("getCurrentPosition")) {
				return new String[] {Integer.toString(player.getCurrentPosition())};
			}
			if (op.equals("seekTo")) {
				player.seekTo(Integer.parseInt(args[3]));
				return new String[0];
			}
			if (op.equals("setLooping")) {
				// parseBoolean gives false for anything but "true" in any letter case.
				player.setLooping(Boolean.parseBoolean(args[3]));
				return new String[0];
			}
		}
		catch (Exception e) {
			Log.d("PhoneME", "MediaPlayerProxy.process: Exception in MediaPlayerProxy: " + e.getMessage());
		}
		// Unknown operations and failures both return null.
		return null;
	}

	@Override
	public void finish() {
		for (Object player : objects.values()) {
			((MediaPlayer) player).release();
		}
		objects.clear();
	}
}
