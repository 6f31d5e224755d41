// gerbera virtual layout for the stand-in network: every audio item goes to Music/All Tracks,
// the container that Fix broken links looks for.
if (orig.mimetype.indexOf('audio') === 0) {
    if (orig.meta[M_TITLE]) {
        orig.title = orig.meta[M_TITLE];
    }
    addCdsObject(orig, createContainerChain(new Array('Music', 'All Tracks')));
}
