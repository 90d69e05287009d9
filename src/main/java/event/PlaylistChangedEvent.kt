package event

import com.evvator.vap.bean.Playlist

/**
 * Posted on the EventBus after an album's playlist was saved with new clips.
 */
class PlaylistChangedEvent(val playlist: Playlist)
