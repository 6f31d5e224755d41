/*
 * Pairs one MusicTrack with a flag recording whether it has been verified. FindTrackInformation
 * reads the track's first resource URI and the title to search the matching server. toString dumps
 * each resource's import URI and value, then each property's descriptor name and value, for
 * debugging.
 */
package net.sylenor.upnp;

import java.util.Iterator;

import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.Res;
import org.fourthline.cling.support.model.item.MusicTrack;

public class PlayListView
{
 private MusicTrack musicTrack = null;
 private boolean verified = false;

 public PlayListView( MusicTrack newTrack, boolean verified )
 {
     musicTrack = newTrack;
     this.verified = verified;
 }
 
 public MusicTrack getMusicTrack()
 {
     return musicTrack;
 }
 
 public boolean isVerified()
 {
     return verified;
 }
 
 public void setVerified( boolean newStatus )
 {
     verified = newStatus;
 }
 
 public void setMusicTrack( MusicTrack newTrack)
 {
     musicTrack = newTrack;
 }
 
 /**
  * Throws NullPointerException when no track has been set.
  */
 public String getTitle()
 {
     return musicTrack.getTitle();
 }
 
 @Override
 public String toString()
 {
     StringBuilder sb = new StringBuilder();
     // Any exception while reading resources or properties, such as a property whose value is
     // null, stops the dump and appends the exception message. The partial text is returned
     // instead of the exception propagating.
     try
     {
         Iterator<Res> it = musicTrack.getResources().iterator();
         sb.append("\n***Res***");
         while( it.hasNext()  ) 
         {
          Res r = it.next();
          sb.append("\n" + r.getImportUri() + "::" + r.getValue());
         }
        sb.append("\n********");
        sb.append("\n***Properties***");
        Iterator<DIDLObject.Property<?>> itp = musicTrack.getProperties().iterator();
        while( itp.hasNext()  )
        {
          DIDLObject.Property p = itp.next();
          sb.append("\n" + p.getDescriptorName() + "::" + p.getValue().toString());
        }
        sb.append("\n********");
     } catch(Exception x )
     {
         sb.append("\n Exception: " + x.getMessage());
     }
     return sb.toString();
 }
    
}
