#!/usr/bin/env python3
"""Stand-in for the Philips display's SICP control service (a device; not rebuilt).

Listens on 127.0.0.1:5000, where PhilipsControl looks for it. Reads frames
[Len][01][00][CMD][Data...][BCC] (BCC = XOR of the bytes before it), checks the BCC, keeps power,
backlight, volume and input, prints each command, and answers as a display does: a get echoes its
command before the data, a set is answered [00 06] (ACK), an unknown command [00 15] (NACK).
"""
import socketserver, sys

state = {"power": 0x02, "backlight": 80, "volume": 30, "input": 0x0D}
TEMPERATURES = (38, 41)
SERIAL, PLATFORM = b"SICP-STANDIN-0001", b"standin-display"
ACK, NACK = 0x06, 0x15


def bcc(data):
    x = 0
    for b in data:
        x ^= b
    return x


def frame(*data):
    f = bytes([len(data) + 4, 0x01, 0x00, *data])
    return f + bytes([bcc(f)])


def answer(cmd, data):
    if cmd == 0x18 and data:
        state["power"] = data[0]
        return "set power " + ("on" if data[0] == 0x02 else "off"), frame(0x00, ACK)
    if cmd == 0x32 and data:
        state["backlight"] = data[0]
        return f"set backlight {data[0]}", frame(0x00, ACK)
    if cmd == 0x44 and data:
        state["volume"] = data[0]
        return f"set volume {data[0]}", frame(0x00, ACK)
    if cmd == 0xAC and data:
        state["input"] = data[0]
        return f"set input 0x{data[0]:02X}", frame(0x00, ACK)
    if cmd == 0x19:
        return "get power", frame(cmd, state["power"])
    if cmd == 0x2F:
        return "get temperature", frame(cmd, *TEMPERATURES)
    if cmd == 0x15:
        return "get serial", frame(cmd, *SERIAL)
    if cmd == 0xA2:
        return "get platform", frame(cmd, *PLATFORM)
    return f"unknown command 0x{cmd:02X}", frame(0x00, NACK)


class Sicp(socketserver.BaseRequestHandler):
    def read(self, n):
        buf = b""
        while len(buf) < n:
            chunk = self.request.recv(n - len(buf))
            if not chunk:
                return None
            buf += chunk
        return buf

    def handle(self):
        while True:
            head = self.read(1)
            if not head or head[0] < 5:
                return
            rest = self.read(head[0] - 1)
            if rest is None:
                return
            f = head + rest
            if bcc(f[:-1]) != f[-1]:
                print(f"sicp: bad BCC in {f.hex(' ')}", flush=True)
                self.request.sendall(frame(0x00, NACK))
                continue
            what, reply = answer(f[3], f[4:-1])
            print(f"sicp: {what}  (frame {f.hex(' ')})  state {state}", flush=True)
            self.request.sendall(reply)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 5000
    socketserver.ThreadingTCPServer.allow_reuse_address = True
    server = socketserver.ThreadingTCPServer(("127.0.0.1", port), Sicp)
    server.daemon_threads = True
    print(f"SICP display stand-in on 127.0.0.1:{port}", flush=True)
    server.serve_forever()
