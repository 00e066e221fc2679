package net.miridor.miridorCheckin.io.server;

/**
 * When retrieving old or new tokens, will call this listener (functions).
 *
 */
public interface SyncTokensListener {
	public void updateNewTokens(int percent, int position);
	public void updateOldTokens(int percent, int position);
	public void updateAllNewTokens();
	public void updateAllOldTokens();
}
