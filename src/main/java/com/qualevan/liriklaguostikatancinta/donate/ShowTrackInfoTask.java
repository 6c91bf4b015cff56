/*
 * Replaces the progress dialog with the track-info dialog using only the item's own data. Title
 * and description come from the AudioItem, and artist, album, genre and comment are set empty so
 * values from an earlier track do not remain. All fields are set and applied before showDialog
 * opens the dialog.
 */
package com.qualevan.liriklaguostikatancinta.donate;

 final class ShowTrackInfoTask implements Runnable
{

   ShowTrackInfoTask(Audioplayer_1605656140_9cebe12631 activity, AudioItem audioitem)
   {
      super();
      this.outer = activity;
      this.item = audioitem;
   }

   @Override
   public final void run()
   {
      outer.removeDialog(Audioplayer_1605656140_9cebe12631.DIALOG_PROGRESS);
      outer.hideProgress();
      outer.prepareTrackDialog();
      outer.trackTitle = item.title;
      outer.trackArtist = "";
      outer.trackAlbum = "";
      outer.trackGenre = "";
      outer.trackComment = "";
      outer.trackDescription = item.description;
      outer.applyTrackInfo();
      outer.showTrackDialog = true;
      outer.showDialog(Audioplayer_1605656140_9cebe12631.DIALOG_TRACK_INFO);
   }

   final Audioplayer_1605656140_9cebe12631 outer;
   final AudioItem item;
}
