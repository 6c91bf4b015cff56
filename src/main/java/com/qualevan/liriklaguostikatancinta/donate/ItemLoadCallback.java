package com.qualevan.liriklaguostikatancinta.donate;

/**
 * Passes a load result back to the activity with the item it was made for.
 */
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
    public final void onFailure(String s, int i)  {
        // Only failure codes -3 and -1 keep the message; other codes are dropped without notice.
        if( i == -3 || i == -1) {
           outer.lastErrorMessage = s;
        }
    }

    final Audioplayer_1605656140_9cebe12631 outer;
}
