#!/usr/bin/env bash
# Stand-in network for MT PlayList Editor: two network namespaces joined by a veth pair, sample
# ID3v2-tagged MP3s, the real minidlna and gerbera media servers in the server namespace, and the
# given command run in the client namespace (with Xvfb when there is no display, and a HOME whose
# .asoundrc gives PulseAudio's null sink as the sound device). Everything started is stopped on exit.
# Usage (as root): bash stubs/network/standin-network.sh COMMAND [ARGS...]
set -u
here=$(cd "$(dirname "$0")" && pwd)
id=mtpl$$
srv=${id}s cli=${id}c
work=$(mktemp -d /tmp/mtpl-net.XXXXXX)
chmod 755 "$work"
pids=()

cleanup() {
    for p in "${pids[@]}"; do kill "$p" 2>/dev/null; done
    for p in "${pids[@]}"; do wait "$p" 2>/dev/null; done
    ip netns del "$srv" 2>/dev/null
    ip netns del "$cli" 2>/dev/null
    rm -rf "$work"
}
trap cleanup EXIT
trap 'exit 130' INT TERM

# --- the network: server 10.77.0.1, client 10.77.0.2, multicast routed over the veth pair
ip netns add "$srv" && ip netns add "$cli" || exit 1
ip link add vs$$ type veth peer name vc$$ || exit 1
ip link set vs$$ netns "$srv" && ip link set vc$$ netns "$cli" || exit 1
for side in "$srv vs$$ 10.77.0.1" "$cli vc$$ 10.77.0.2"; do
    read -r ns dev addr <<<"$side"
    ip -n "$ns" link set lo up
    ip -n "$ns" addr add "$addr/24" dev "$dev"
    ip -n "$ns" link set "$dev" multicast on up
    ip -n "$ns" route add 224.0.0.0/4 dev "$dev"
done
for i in $(seq 50); do
    [ -z "$(ip -n "$srv" -6 addr show tentative)$(ip -n "$cli" -6 addr show tentative)" ] && break
    sleep 0.2
done

# --- sample tracks: title|artist|album|text encoding
mkdir -p "$work/music" "$work/many" "$work/minidlna" "$work/gerbera" "$work/home"
python3 - "$work" <<'PY'
import math, struct, sys, wave
for name, seconds in ('tone.wav', 20), ('short.wav', 0.2):
    with wave.open(sys.argv[1] + '/' + name, 'wb') as w:
        w.setnchannels(1); w.setsampwidth(2); w.setframerate(44100)
        w.writeframes(b''.join(struct.pack('<h', int(8000 * math.sin(i * 2 * math.pi * 440 / 44100))) for i in range(int(44100 * seconds))))
PY
while IFS='|' read -r title artist album enc; do
    lame --quiet --id3v2-only "--id3v2-$enc" --tt "$title" --ta "$artist" --tl "$album" \
        "$work/tone.wav" "$work/music/$title.mp3" || exit 1
done <<'TRACKS'
Morning Song|Alpha Band|First Album|utf16
Evening Song|Alpha Band|First Album|latin1
Zebra Crossing|Beta Group|Second Album|latin1
TRACKS
# a library larger than one page of 999 (minidlna only): "Filler 0000" to "Filler 0999" by "Page & Band"
lame --quiet "$work/short.wav" "$work/filler.mp3" || exit 1
python3 - "$work/filler.mp3" "$work/many" <<'PY'
import sys
audio = open(sys.argv[1], 'rb').read()
frame = lambda name, text: name.encode() + (len(text) + 1).to_bytes(4, 'big') + b'\0\0\0' + text.encode()
for i in range(1000):
    frames = frame('TIT2', 'Filler %04d' % i) + frame('TPE1', 'Page & Band') + frame('TALB', 'Many Pages')
    with open('%s/Filler %04d.mp3' % (sys.argv[2], i), 'wb') as f:
        f.write(b'ID3\3\0\0' + len(frames).to_bytes(4, 'big') + frames + audio)
PY

# --- the media servers
fill() { sed -e "s#@WORK@#$work#g" -e "s#@IF@#vs$$#g" -e "s#@HERE@#$here#g" "$1" > "$2"; }
fill "$here/minidlna.conf" "$work/minidlna.conf"
fill "$here/gerbera-config.xml" "$work/gerbera.xml"
ip netns exec "$srv" minidlnad -f "$work/minidlna.conf" -P "$work/minidlna.pid" -S -R &
pids+=($!)
ip netns exec "$srv" gerbera -c "$work/gerbera.xml" -l "$work/gerbera.log" > /dev/null 2>&1 &
pids+=($!)
for i in $(seq 100); do
    grep -q "finished" "$work/minidlna/minidlna.log" 2>/dev/null \
        && grep -q "Server bound" "$work/gerbera.log" 2>/dev/null && break
    sleep 0.2
done
sleep 2 # gerbera's first autoscan of the three tracks

# --- the client: display, silent sound device that keeps time (PulseAudio's null sink), then the command
printf 'pcm.!default { type pulse }\nctl.!default { type pulse }\n' > "$work/home/.asoundrc"
mkdir -m 700 "$work/run"
ip netns exec "$cli" env HOME="$work/home" XDG_RUNTIME_DIR="$work/run" pulseaudio -n --daemonize=no \
    --exit-idle-time=-1 -L module-null-sink -L module-native-protocol-unix > "$work/pulseaudio.log" 2>&1 &
pids+=($!)
for i in $(seq 50); do [ -S "$work/run/pulse/native" ] && break; sleep 0.1; done
display=${DISPLAY:-}
if [ -z "$display" ]; then
    ip netns exec "$cli" Xvfb -displayfd 3 -screen 0 1280x800x24 -nolisten tcp 3> "$work/display" 2>/dev/null &
    pids+=($!)
    for i in $(seq 50); do [ -s "$work/display" ] && break; sleep 0.1; done
    display=:$(cat "$work/display")
    # Xvfb's GLX can hang JavaFX's OpenGL pipeline at start: render in software there
    export JAVA_TOOL_OPTIONS="${JAVA_TOOL_OPTIONS:-} -Dprism.order=sw"
fi
ip netns exec "$cli" env HOME="$work/home" XDG_RUNTIME_DIR="$work/run" DISPLAY="$display" STANDIN_WORK="$work" "$@"
