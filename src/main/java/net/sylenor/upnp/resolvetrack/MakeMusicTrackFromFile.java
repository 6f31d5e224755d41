/*
 * Builds a cling MusicTrack from a local MP3 file using mp3agic. The track holds one resource
 * carrying the file URI and size. Album, title, artist and duration come from the ID3v2 tag when
 * present, otherwise from the ID3v1 tag. Embedded ID3v2 artwork is written to a file beside the
 * track and linked as an album-art URI property.
 */
package net.sylenor.upnp.resolvetrack;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import net.sylenor.upnp.HelperMethods;

import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.PersonWithRole;
import org.fourthline.cling.support.model.Res;
import org.fourthline.cling.support.model.item.MusicTrack;

public class MakeMusicTrackFromFile {

        /**
         * Gives null when the file can't be read as MP3 or its artwork can't be written. A file
         * with no ID3 tag still gives a track with one resource but no title, album or artist.
         */
        public static MusicTrack getMusicTrackFromFile(File track)
        {
            MusicTrack result = null;

            try {
                Mp3File mp3file = new Mp3File(track);
                result = new MusicTrack();
                ArrayList<Res> resources = new ArrayList<>();
                Res r = new Res();
                // The resource value is the file's URI, e.g. file:/music/a.mp3, not a network
                // address.
                r.setValue(track.toURI().toString());
                r.setSize(track.length());

                // ID3v1 is read only when there is no ID3v2 tag.
                if (mp3file.hasId3v2Tag()) {

                    ID3v2 idTag = mp3file.getId3v2Tag();
                    result.setAlbum(idTag.getAlbum());
                    result.setTitle(idTag.getTitle());
                    PersonWithRole[] artists = new PersonWithRole[1];
                    // Exactly one artist entry is made, even when the tag's artist is empty.
                    artists[0] = new PersonWithRole(idTag.getArtist());
                    result.setArtists(artists);


                    try {
                        // A duration that can't be worked out or formatted is stored as "0"
                        // instead of discarding the track.
                        r.setDuration(HelperMethods.SecondsToHMS(mp3file.getLengthInSeconds()));
                    } catch (Exception durationError) {
                        r.setDuration("0");
                    }

                    byte[] imageData = idTag.getAlbumImage();
                    if (imageData != null) {
                        // The artwork file sits beside the track, with "album-artwork" added to
                        // its full name. Mode "rw" does not truncate, so the file is cut to the
                        // image's length.
                        File artFile = new File(track.getCanonicalPath() + "album-artwork");
                        try (RandomAccessFile file = new RandomAccessFile(artFile, "rw")) {
                            file.write(imageData);
                            file.setLength(imageData.length);
                        }
                        DIDLObject.Property.UPNP.ALBUM_ART_URI artProp = new DIDLObject.Property.UPNP.ALBUM_ART_URI();
                        artProp.setValue(artFile.toURI());
                        ArrayList<DIDLObject.Property<?>> p = new ArrayList<>();
                        p.add(artProp);
                        // This becomes the track's only property, since the track was just
                        // created.
                        result.setProperties(p);
                    }

                } else if (mp3file.hasId3v1Tag()) {

                    ID3v1 idTag = mp3file.getId3v1Tag();
                    result.setAlbum(idTag.getAlbum());
                    result.setTitle(idTag.getTitle());
                    PersonWithRole[] artists = new PersonWithRole[1];
                    artists[0] = new PersonWithRole(idTag.getArtist());
                    result.setArtists(artists);

                    try {
                        r.setDuration(HelperMethods.SecondsToHMS(mp3file.getLengthInSeconds()));
                    } catch (Exception durationError) {
                        r.setDuration("0");
                    }

                }
                // The resource is attached in every branch, including when the file has no tag.
                resources.add(r);
                result.setResources(resources);

            } catch (Exception x) {
                //todo: Write error to log?
                result = null;
            }
            return result;
        }

}
