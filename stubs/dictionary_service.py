"""Stand-in for the dictionary web services that the app names (search API, language list,
autocomplete and pronunciation clips), which can't be had here. It answers every host over HTTPS
on 127.0.0.1:443 from the small dictionary in dictionary.json beside it and the app's bundled
language list. Usage: python3 dictionary_service.py <folder made by certificate.sh>"""
import difflib
import json
import os
import ssl
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, "dictionary.json"), encoding="utf-8") as f:
    WORDS = {w["id"]: w for w in json.load(f)["words"]}
with open(os.path.join(HERE, "..", "src", "main", "assets", "languages.json"), encoding="utf-8") as f:
    LANGUAGES = json.load(f)
# A clip stands for a recording: an empty ID3 tag, then the clip's path.
CLIP = b"ID3\x03\x00\x00\x00\x00\x00\x00"


def word_object(word_id):
    w = WORDS[word_id]
    return {k: w[k] for k in ("id", "language", "text", "pronunciation", "transliteration", "gender") if k in w}


def find(query):
    """The entries that a search query names: by id, or by text in the source language without
    regard to case, else in any language. The first is the main word, the others its variants."""
    if "wordId" in query:
        return [WORDS[int(query["wordId"])]] if int(query["wordId"]) in WORDS else []
    text, source = query.get("text", "").lower(), int(query.get("sourceLanguage", 0))
    found = [w for w in WORDS.values() if w["text"].lower() == text]
    return [w for w in found if w["language"] == source] or found


def near_words(text, language, exclude):
    ratios = [(difflib.SequenceMatcher(None, text.lower(), w["text"].lower()).ratio(), w["id"])
              for w in WORDS.values() if w["language"] == language and w["id"] not in exclude]
    return [{"word": word_object(i), "relevance": round(r, 2)} for r, i in sorted(ratios, reverse=True) if r >= 0.6]


def search(query):
    found = find(query)
    source, target = int(query.get("sourceLanguage", 0)), int(query.get("targetLanguage", 0))
    if not found:
        text = query.get("text", query.get("wordId"))
        suggestions = near_words(text, source, ()) if "text" in query else []
        if suggestions:
            return {"status": "ok", "suggestions": suggestions}
        return {"status": "error", "errorText": 'No results for "%s"' % text}
    word = found[0]
    # The app swaps its languages when the word is in the other one, so the translations go into
    # the language that the app then targets.
    if source != 0 and word["language"] != source:
        target = source
    answer = {"status": "ok", "word": word_object(word["id"])}
    if len(found) > 1:
        answer["variants"] = [word_object(w["id"]) for w in found[1:]]
    groups = {}
    for t in word.get("translations", []):
        if WORDS[t["word"]]["language"] == target:
            groups.setdefault(t["group"], []).append({"word": word_object(t["word"]), "contexts": t.get("contexts", [])})
    if groups:
        answer["groups"] = [{"name": name, "translations": ts} for name, ts in groups.items()]
    for key in ("relations", "inflections"):
        if key in word:
            answer[key] = [{"word": word_object(r["word"]), "type": r["type"]} for r in word[key]]
    suggestions = near_words(word["text"], word["language"], {w["id"] for w in found})
    if suggestions:
        answer["suggestions"] = suggestions
    for key in ("definitions", "examples"):
        if key in word:
            answer[key] = word[key]
    for key in ("synonyms", "abbreviations", "alternative_spellings"):
        if key in word:
            answer[key] = [dict(word_object(s["word"]), **({"context": s["context"]} if "context" in s else {})) for s in word[key]]
    return answer


def autocomplete(query):
    text, source, target = query["text"].lower(), int(query["sourceLanguage"]), int(query["targetLanguage"])
    words = []
    for w in WORDS.values():
        if w["language"] == source and (w["text"].lower().startswith(text) or w.get("transliteration", "").startswith(text)):
            count = sum(1 for t in w.get("translations", []) if WORDS[t["word"]]["language"] == target)
            words.append(dict({"text": w["text"], "translation_count": count},
                              **({"transliteration": w["transliteration"]} if "transliteration" in w else {})))
    return {"status": "ok", "words": words}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        host = self.headers.get("Host", "").split(":")[0]
        try:
            if url.path.startswith("/clips/"):
                return self.reply(CLIP + url.path.encode("utf-8"), "audio/mpeg")
            if host == "service.dictionary.example":
                answer = LANGUAGES
            elif host.endswith(".wordlookup.example"):
                answer = autocomplete(query)
            elif query.get("action") == "search_sources":
                found = find(query)
                answer = {"sources": found[0].get("sources", []) if found else []}
            else:
                answer = search(query)
        except (KeyError, ValueError) as e:
            return self.send_error(400, "bad request: %s" % e)
        self.reply(json.dumps(answer, ensure_ascii=False).encode("utf-8"), "application/json")

    def log_message(self, format, *args):
        pass

    def reply(self, body, content_type):
        self.send_response(200)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    folder = sys.argv[1]
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(os.path.join(folder, "cert.pem"), os.path.join(folder, "key.pem"))
    server = ThreadingHTTPServer(("127.0.0.1", 443), Handler)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    server.serve_forever()
