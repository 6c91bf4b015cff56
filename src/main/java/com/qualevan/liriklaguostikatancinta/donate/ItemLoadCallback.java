/*
 * Hands an ItemLoader outcome back to the activity. A result is passed to onItemLoaded together
 * with the AudioItem this callback was created for, so each requested item needs its own callback,
 * while a failure at most stores a message on the activity.
 */
package com.qualevan.liriklaguostikatancinta.donate;

final class ItemLoadCallback implements ItemLoader.ResultListener {
    final AudioItem item;

    ItemLoadCallback(Audioplayer_1605656140_9cebe12631 activity, AudioItem audioitem)  {
       outer = activity;
       item = audioitem;
    }

    @Override
    public final void onResult(LoadResult result)  {
       outer.onItemLoaded(item, result);
    }

    @Override
    public final void onFailure(String message, int code)  {
        // Only FILE_NOT_FOUND and NO_FILE keep the message; other codes are dropped without notice.
        if( code == ItemLoader.FILE_NOT_FOUND || code == ItemLoader.NO_FILE) {
           outer.lastErrorMessage = message;
        }
    }

    final Audioplayer_1605656140_9cebe12631 outer;
}
