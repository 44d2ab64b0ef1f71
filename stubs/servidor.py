#!/usr/bin/env python3
"""Stand-in for the app's back end, which can't be had: a small HTTP server on 127.0.0.1 with the
routes of the app's ApiService. It keeps its state in memory, prints each request it receives, and
takes its users from usuarios.json beside it.

    python3 stubs/servidor.py [port]    (8080 by default; 0 takes a free port)

The first line it prints is its address."""
import email
import email.policy
import json
import secrets
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path

USUARIOS = json.loads(Path(__file__).with_name("usuarios.json").read_text())
tokens = {}  # token -> usuário
rondas = {}  # id -> ronda
localizacoes = []
ocorrencias = []  # cada uma com a foto em bytes


class Handler(BaseHTTPRequestHandler):

    def log_message(self, *args):
        pass

    def responder(self, status, corpo):
        dados = json.dumps(corpo).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(dados)))
        self.end_headers()
        self.wfile.write(dados)

    def campos(self, dados):
        tipo = self.headers.get("Content-Type", "")
        if tipo.startswith("application/json"):
            return json.loads(dados or b"{}")
        mensagem = email.message_from_bytes(
            b"Content-Type: " + tipo.encode() + b"\r\n\r\n" + dados, policy=email.policy.HTTP)
        if not mensagem.is_multipart():
            return {}
        return {parte.get_param("name", header="content-disposition"): parte.get_content()
                for parte in mensagem.iter_parts()}

    def faltando(self, campos, nomes):
        falta = [nome for nome in nomes if campos.get(nome) in (None, "", b"")]
        if falta:
            self.responder(400, {"erro": "campos faltando: " + ", ".join(falta)})
        return falta

    def usuario(self):
        return tokens.get(self.headers.get("Authorization", "").removeprefix("Bearer "))

    def do_GET(self):
        print("GET", self.path, flush=True)
        if self.path != "/ocorrencias":
            return self.responder(404, {"erro": "rota desconhecida"})
        if self.usuario() is None:
            return self.responder(401, {"erro": "token inválido"})
        self.responder(200, [{k: v for k, v in o.items() if k != "foto"} for o in ocorrencias])

    def do_POST(self):
        dados = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        campos = self.campos(dados)
        print("POST", self.path, {k: (f"<{len(v)} bytes>" if isinstance(v, bytes) else v)
                                  for k, v in campos.items()}, flush=True)
        rota = self.path.strip("/").split("/")
        if rota == ["login"]:
            if self.faltando(campos, ["usuario", "senha"]):
                return
            if USUARIOS.get(campos["usuario"]) != campos["senha"]:
                return self.responder(401, {"erro": "usuário ou senha inválidos"})
            token = secrets.token_hex(16)
            tokens[token] = campos["usuario"]
            return self.responder(200, {"token": token})

        usuario = self.usuario()
        if usuario is None:
            return self.responder(401, {"erro": "token inválido"})
        if rota == ["rondas"]:
            ronda = {"id": len(rondas) + 1, "usuario": usuario, "ativa": True}
            rondas[ronda["id"]] = ronda
            return self.responder(201, ronda)
        if len(rota) == 3 and rota[0] == "rondas" and rota[2] == "finalizar":
            ronda = rondas.get(int(rota[1])) if rota[1].isdigit() else None
            if ronda is None:
                return self.responder(404, {"erro": "ronda não encontrada"})
            ronda["ativa"] = False
            return self.responder(200, ronda)
        if rota == ["localizacoes"]:
            if self.faltando(campos, ["rondaId", "latitude", "longitude"]):
                return
            localizacoes.append(campos)
            return self.responder(201, {})
        if rota == ["ocorrencias"]:
            if self.faltando(campos, ["descricao", "latitude", "longitude", "rondaId", "foto"]):
                return
            ocorrencias.append(dict(campos, rondaId=int(campos["rondaId"])))
            return self.responder(201, {})
        self.responder(404, {"erro": "rota desconhecida"})


if __name__ == "__main__":
    servidor = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8080), Handler)
    print(f"Servidor em http://127.0.0.1:{servidor.server_port}/", flush=True)
    servidor.serve_forever()
