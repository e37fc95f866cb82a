#!/usr/bin/env python3
"""Stand-in for the two outside web services that the app calls, which can't be had here:
the HERE traffic service (flow.json, incidents.json) and the user-camera service (mobile.php,
report.php). It answers from a small data file (road segments with their TMC codes, incidents
and cameras around one town) and keeps the reported cameras in memory.

Run: python3 stubs/traffic_and_camera_server.py PORT [DATA]
It listens on 127.0.0.1 at PORT (0: any free port), prints the port it got on its first line and
the path of its certificate on the second, and reads DATA (default: traffic_and_camera_data.json
beside it). The app reaches it over HTTPS through the JVM's proxy settings:
-Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=<port>; the stub answers each tunnel itself, with a
certificate for the services' hosts that it makes with openssl at start and that its caller trusts.
"""
import json
import math
import os
import sqlite3
import ssl
import subprocess
import sys
import tempfile
import time
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs, urlsplit

CAMERA_RANGE_M = 10000
STATUS_STORED = 1
STATUS_BAD_POSITION = -11
CRITICALITIES = ["critical", "major", "minor", "lowImpact"]
HOSTS = ["traffic.cit.api.here.com", "data.atudo.net", "input.atudo.net"]


def distance_m(lat1, lon1, lat2, lon2):
    p1, p2 = math.radians(lat1), math.radians(lat2)
    a = (math.sin((p2 - p1) / 2) ** 2
         + math.cos(p1) * math.cos(p2) * math.sin(math.radians(lon2 - lon1) / 2) ** 2)
    return 2 * 6371000 * math.asin(math.sqrt(a))


def number(query, key):
    try:
        return float(query[key])
    except (KeyError, ValueError):
        return math.nan


def near(query, items):
    lat, lon, radius = (float(x) for x in query["prox"].split(","))
    return [i for i in items if distance_m(lat, lon, i["lat"], i["lon"]) <= radius]


def timestamp():
    return time.strftime("%Y-%m-%dT%H:%M:%SZ", time.gmtime())


def flow(data, query):
    min_jam_factor = float(query.get("minjamfactor", 0))
    tables = {}
    for s in near(query, data["segments"]):
        if s["jam_factor"] >= min_jam_factor:
            roads = tables.setdefault((s["country"], s["table"]), {})
            roads.setdefault(s["road"], []).append({
                "TMC": {"PC": s["code"], "DE": s["name"], "QD": s["direction"], "LE": s["length"]},
                "CF": [{"TY": "TR", "SP": s["speed"], "CN": s["confidence"], "JF": s["jam_factor"]}]})
    rws = [{"TY": "TMC", "EBU_COUNTRY_CODE": country, "TABLE_ID": table,
            "RW": [{"DE": road, "FIS": [{"FI": fis}]} for road, fis in roads.items()]}
           for (country, table), roads in tables.items()]
    body = {"CREATED_TIMESTAMP": timestamp(), "VERSION": "6.1", "UNITS": data["units"], "RWS": rws}
    return json.dumps(body).encode(), "application/json"


def tmc_location(incident, point):
    return {"EBUCOUNTRYCODE": incident["country"], "TABLEID": int(incident["table"]),
            "LOCATIONID": str(point["code"]), "LOCATIONDESC": point["name"],
            "RDSDIRECTION": incident["direction"]}


def incidents(data, query):
    wanted = [int(c) for c in query["criticality"].split(",")] if "criticality" in query else None
    found = [i for i in near(query, data["incidents"])
             if i["active"] and (wanted is None or i["criticality"] in wanted)]
    found.sort(key=lambda i: i["criticality"])
    items = [{
        "TRAFFICITEMID": i["id"], "STARTTIME": i["start"], "ENDTIME": i["end"],
        "CRITICALITY": {"ID": str(i["criticality"]), "DESCRIPTION": CRITICALITIES[i["criticality"]]},
        "VERIFIED": i["verified"],
        "RDSTMCLOCATIONS": {"RDSTMC": [{
            "ORIGIN": tmc_location(i, i["from"]), "TO": tmc_location(i, i["to"]),
            "DIRECTION": i["direction"], "ALERTC": {"TRAFFICCODE": i["event_code"], "EXTENT": "1"}}]},
        "LOCATION": {
            "DEFINED": {"ORIGIN": {"ROADWAY": {"DESCRIPTION": [{"content": i["road"], "TYPE": "LOCAL"}]}}},
            "GEOLOC": {"ORIGIN": {"LATITUDE": i["lat"], "LONGITUDE": i["lon"]},
                       "TO": [{"LATITUDE": i["to"]["lat"], "LONGITUDE": i["to"]["lon"]}]}},
        "TRAFFICITEMDETAIL": {"ROADCLOSED": i["road_closed"]},
        "TRAFFICITEMDESCRIPTION": [{"content": i["description"], "TYPE": "no_exit_description"}],
    } for i in found]
    body = {"TIMESTAMP": timestamp(), "VERSION": "6.0", "TRAFFICITEMS": {"TRAFFICITEM": items}}
    return json.dumps(body).encode(), "application/json"


def download(data, query):
    lat, lon = number(query, "lat"), number(query, "lon")
    db = sqlite3.connect(":memory:")
    db.execute("CREATE TABLE blitzermob (lat REAL, lon REAL, speed INTEGER, direction INTEGER)")
    db.executemany("INSERT INTO blitzermob VALUES (?, ?, ?, ?)",
                   [(c["lat"], c["lon"], c["speed"], c["direction"]) for c in data["cameras"]
                    if distance_m(lat, lon, c["lat"], c["lon"]) <= CAMERA_RANGE_M])
    db.commit()
    return db.serialize(), "application/x-sqlite3"


def report(data, query):
    lat, lon = number(query, "lat"), number(query, "lon")
    if math.isfinite(lat) and math.isfinite(lon):
        data["cameras"].append({"lat": lat, "lon": lon, "speed": int(number(query, "speed")),
                                "direction": int(number(query, "direction"))})
        status = STATUS_STORED
    else:
        status = STATUS_BAD_POSITION
    body = '<?xml version="1.0" encoding="UTF-8"?>\n<response><status>%d</status></response>\n' % status
    return body.encode(), "text/xml"


ROUTES = {"/traffic/6.1/flow.json": flow, "/traffic/6.0/incidents.json": incidents,
          "/output/mobile.php": download, "/report.php": report}


class Handler(BaseHTTPRequestHandler):
    def do_CONNECT(self):
        # An HTTPS request through the proxy: the tunnel ends here, and the request inside it
        # is answered like any other.
        self.send_response(200)
        self.end_headers()
        with self.server.tls.wrap_socket(self.connection, server_side=True) as tunnel:
            self.rfile, self.wfile = tunnel.makefile("rb"), tunnel.makefile("wb")
            self.handle_one_request()

    def do_GET(self):
        # The services are reached over HTTPS only; a plain request through the proxy is refused.
        if self.path.startswith("http:"):
            self.send_error(403)
            return
        url = urlsplit(self.path)
        route = ROUTES.get(url.path)
        if route is None:
            self.send_error(404)
            return
        query = {key: values[0] for key, values in parse_qs(url.query).items()}
        try:
            body, content_type = route(self.server.data, query)
        except (KeyError, ValueError):
            self.send_error(400)
            return
        self.send_response(200)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, format, *args):
        pass


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    path = sys.argv[2] if len(sys.argv) > 2 else os.path.join(here, "traffic_and_camera_data.json")
    server = HTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    with open(path) as f:
        server.data = json.load(f)
    keys = tempfile.mkdtemp()
    cert, key = os.path.join(keys, "stub.pem"), os.path.join(keys, "stub.key")
    subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "1",
                    "-subj", "/CN=" + HOSTS[0], "-addext", "subjectAltName=DNS:" + ",DNS:".join(HOSTS),
                    "-keyout", key, "-out", cert], check=True, capture_output=True)
    server.tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    server.tls.load_cert_chain(cert, key)
    print(server.server_address[1], cert, sep="\n", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
