#!/usr/bin/env python3
"""Stand-in for the app's hosted backend (auth, REST over PostgreSQL, file storage), written from
the calls the app's repositories make. The data work is done by PostgreSQL with the schema in
src/main/sql/schema.sql; this server turns each request into SQL with values as parameters, run
as the caller (role and user id set per request), and answers as the hosted backend does.

Settings (environment): RALBEREL_PORT (54329), RALBEREL_DSN, RALBEREL_MAIL (the file the sign-in
mails are written to), RALBEREL_STORAGE (the folder uploaded files go to)."""
import base64, hashlib, json, mimetypes, os, re, secrets, uuid
from contextlib import contextmanager
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, quote, urlsplit
import psycopg2

PORT = int(os.environ.get("RALBEREL_PORT", "54329"))
DSN = os.environ.get("RALBEREL_DSN", "host=/tmp/ralberel port=54320 user=postgres dbname=ralberel")
MAIL = os.environ.get("RALBEREL_MAIL", "/tmp/ralberel/mail.txt")
STORAGE = os.environ.get("RALBEREL_STORAGE", "/tmp/ralberel/storage")
BASE = f"http://127.0.0.1:{PORT}"
EXPIRES_IN = 3600
IDENT = re.compile(r"^[a-z_][a-z0-9_]*$")
EMAIL = re.compile(r"^[^@\s]+@[^@\s]+$")


class ApiError(Exception):
    def __init__(self, status, body):
        self.status, self.body = status, body


def ident(name):
    if not IDENT.match(name):
        raise ApiError(400, {"code": "PGRST100", "message": f"bad name: {name}", "details": None, "hint": None})
    return '"' + name + '"'


@contextmanager
def transaction():
    conn = psycopg2.connect(DSN)
    try:
        with conn, conn.cursor() as cur:
            yield cur
    finally:
        conn.close()


def one(sql, params=()):
    with transaction() as cur:
        cur.execute(sql, params)
        return cur.fetchone() if cur.description else None


# ---- auth -------------------------------------------------------------------------------------

def user_json(uid, email):
    return {"id": str(uid), "aud": "authenticated", "role": "authenticated", "email": email}


def new_session(uid):
    access, refresh = secrets.token_hex(24), secrets.token_hex(24)
    email = one("insert into auth.sessions (access_token, refresh_token, user_id) values (%s, %s, %s) "
                "returning (select email from auth.users where id = %s)", (access, refresh, uid, uid))[0]
    return {"access_token": access, "refresh_token": refresh, "expires_in": EXPIRES_IN,
            "token_type": "bearer", "user": user_json(uid, email)}


def user_for_email(email):
    return one("insert into auth.users (email) values (lower(%s)) on conflict (email) "
               "do update set email = excluded.email returning id", (email,))[0]


def caller(headers):
    """The signed-in user's id for the request's bearer token, or None."""
    token = (headers.get("Authorization") or "").removeprefix("Bearer ").strip()
    row = one("select user_id from auth.sessions where access_token = %s", (token,))
    return str(row[0]) if row else None


def auth_error(status, code, msg):
    return ApiError(status, {"error_code": code, "msg": msg})


def jwt_payload(token):
    try:
        part = token.split(".")[1]
        return json.loads(base64.urlsafe_b64decode(part + "=" * (-len(part) % 4)))
    except (IndexError, ValueError):
        raise auth_error(400, "bad_id_token", "the id token is not a JWT")


def handle_auth(method, path, query, body, headers):
    if path == "/auth/v1/otp" and method == "POST":
        if not EMAIL.match(body.get("email") or ""):
            raise auth_error(400, "validation_failed", "Unable to validate email address: invalid format")
        uid = user_for_email(body["email"])
        token = secrets.token_urlsafe(24)
        one("insert into auth.otp (token, user_id) values (%s, %s)", (token, uid))
        link = f"{BASE}/auth/v1/verify?token={token}&type=magiclink"
        if query.get("redirect_to"):
            link += "&redirect_to=" + quote(query["redirect_to"], safe="")
        os.makedirs(os.path.dirname(MAIL), exist_ok=True)
        with open(MAIL, "a") as f:
            f.write(f"To: {body['email']}\nSubject: Sign-in link\n\n{link}\n\n")
        return 200, {}
    if path == "/auth/v1/verify" and method == "GET":
        row = one("update auth.otp set used_at = now() where token = %s and used_at is null "
                  "and created_at > now() - interval '1 hour' returning user_id", (query.get("token"),))
        if not row:
            raise auth_error(403, "otp_expired", "Email link is invalid or has expired")
        s = new_session(row[0])
        fragment = (f"access_token={s['access_token']}&refresh_token={s['refresh_token']}"
                    f"&expires_in={EXPIRES_IN}&token_type=bearer&type=magiclink")
        return 303, {"Location": query.get("redirect_to", BASE) + "#" + fragment}
    if path == "/auth/v1/token" and method == "POST":
        grant = query.get("grant_type")
        if grant == "id_token":
            claims = jwt_payload(body.get("id_token", ""))
            nonce = body.get("nonce")
            if claims.get("nonce") and hashlib.sha256((nonce or "").encode()).hexdigest() != claims["nonce"]:
                raise auth_error(400, "bad_nonce", "nonce does not match the id token")
            if body.get("provider") != "google" or not claims.get("email"):
                raise auth_error(400, "bad_id_token", "unsupported id token")
            return 200, new_session(user_for_email(claims["email"]))
        if grant == "refresh_token":
            row = one("delete from auth.sessions where refresh_token = %s returning user_id", (body.get("refresh_token"),))
            if not row:
                raise auth_error(400, "refresh_token_not_found", "Invalid Refresh Token")
            return 200, new_session(row[0])
        raise auth_error(400, "unsupported_grant_type", f"grant_type {grant} is not supported")
    if path == "/auth/v1/user" and method == "GET":
        uid = caller(headers)
        if not uid:
            raise ApiError(401, {"msg": "invalid token"})
        return 200, user_json(uid, one("select email from auth.users where id = %s", (uid,))[0])
    if path == "/auth/v1/logout" and method == "POST":
        one("delete from auth.sessions where access_token = %s",
            ((headers.get("Authorization") or "").removeprefix("Bearer ").strip(),))
        return 204, None
    raise ApiError(404, {"msg": "not found"})


# ---- REST -------------------------------------------------------------------------------------

FOREIGN_KEYS = []  # (constraint, table, column, referenced table, referenced column)


def load_foreign_keys():
    with transaction() as cur:
        cur.execute("""select c.conname, c.conrelid::regclass::text, a.attname, c.confrelid::regclass::text, f.attname
                       from pg_constraint c
                       join pg_attribute a on a.attrelid = c.conrelid and a.attnum = c.conkey[1]
                       join pg_attribute f on f.attrelid = c.confrelid and f.attnum = c.confkey[1]
                       where c.contype = 'f' and c.connamespace = 'public'::regnamespace""")
        FOREIGN_KEYS[:] = cur.fetchall()


def split_top(text, sep=","):
    parts, depth, quoted, cur = [], 0, False, ""
    for ch in text:
        if ch == '"':
            quoted = not quoted
        elif not quoted and ch == "(":
            depth += 1
        elif not quoted and ch == ")":
            depth -= 1
        if ch == sep and depth == 0 and not quoted:
            parts.append(cur)
            cur = ""
        else:
            cur += ch
    return parts + [cur] if cur else parts


def parse_select(text):
    """'id,alias:table!hint!inner(cols)' -> [(alias, name, hints, children or None)]."""
    items = []
    for part in split_top(text):
        children = None
        if part.endswith(")"):
            part, inner = part[:-1].split("(", 1)
            children = parse_select(inner)
        alias, _, rest = part.rpartition(":")
        name, *hints = rest.split("!")
        items.append((alias or name, name, hints, children))
    return items


OPS = {"eq": "=", "neq": "<>", "gt": ">", "gte": ">=", "lt": "<", "lte": "<=", "like": "like", "ilike": "ilike"}


def condition(alias, column, op_value, params):
    op, _, value = op_value.partition(".")
    if op == "is" and value in ("null", "true", "false"):
        return f"{alias}.{ident(column)} is {value}"
    if op not in OPS:
        raise ApiError(400, {"code": "PGRST100", "message": f"unknown operator {op}", "details": None, "hint": None})
    params.append(value.replace("*", "%") if "like" in op else value)
    cast = "::text" if "like" in op else ""
    return f"{alias}.{ident(column)}{cast} {OPS[op]} %s"


def or_condition(alias, text, params):
    conds = []
    for part in split_top(text.strip()[1:-1]):
        column, _, op_value = part.partition(".")
        op, _, value = op_value.partition(".")
        conds.append(condition(alias, column, op + "." + value.strip('"'), params))
    return "(" + " or ".join(conds) + ")"


class Query:
    def __init__(self, filters):
        self.filters = filters  # [(key, value)] where key may be 'embed.column'
        self.n = 0
        self.to_one = {}  # top-level embed key -> (table, foreign key), for order=key(column)

    def alias(self):
        self.n += 1
        return f"t{self.n}"

    def where(self, alias, prefix, params):
        conds = []
        for key, value in self.filters:
            if key == "or" and prefix == "":
                conds.append(or_condition(alias, value, params))
            elif key.rpartition(".")[0] == prefix.rstrip(".") and key != "or":
                conds.append(condition(alias, key.rpartition(".")[2], value, params))
        return conds

    def json(self, table, alias, items, prefix, params):
        """A json object of the row with its embedded resources, and the (condition, params) that
        !inner adds to the row's own conditions."""
        if items is None or any(name == "*" for _, name, _, _ in items):
            return f"to_jsonb({alias})", []
        fields, inner = [], []
        for key, name, hints, children in items:
            ident(key)
            if children is None:
                fields.append(f"'{key}', {alias}.{ident(name)}")
                continue
            hint = next((h for h in hints if h != "inner"), None)
            sub = self.alias()
            many_to_one = [fk for fk in FOREIGN_KEYS if fk[1] == table and fk[3] == name and hint in (None, fk[0])]
            one_to_many = [fk for fk in FOREIGN_KEYS if fk[1] == name and fk[3] == table and hint in (None, fk[0])]
            if many_to_one:
                fk = many_to_one[0]
                join = f"{sub}.{ident(fk[4])} = {alias}.{ident(fk[2])}"
                if prefix == "":
                    self.to_one[key] = (name, fk)
            elif one_to_many:
                fk = one_to_many[0]
                join = f"{sub}.{ident(fk[2])} = {alias}.{ident(fk[4])}"
            else:
                raise ApiError(400, {"code": "PGRST200", "message": f"no relationship between {table} and {name}",
                                     "details": None, "hint": None})
            child_params = []
            child_json, child_inner = self.json(name, sub, children, prefix + key + ".", child_params)
            conds = [join] + self.where(sub, prefix + key + ".", child_params)
            for cond, cond_params in child_inner:
                conds.append(cond)
                child_params.extend(cond_params)
            conds = " and ".join(conds)
            source = f"from {ident(name)} {sub} where {conds}"
            if many_to_one:
                fields.append(f"'{key}', (select {child_json} {source})")
            else:
                fields.append(f"'{key}', (select coalesce(jsonb_agg({child_json}), '[]') {source})")
            params.extend(child_params)
            if "inner" in hints:
                inner.append((f"exists (select 1 {source})", child_params))
        return "jsonb_build_object(" + ", ".join(fields) + ")", inner


def rest_select(cur, table, query):
    q = Query([(k, v) for k, v in query.items() if k not in ("select", "order", "limit", "offset", "columns")])
    params = []
    body, inner = q.json(table, "t0", parse_select(query.get("select", "*")), "", params)
    conds = q.where("t0", "", params)
    for cond, cond_params in inner:
        conds.append(cond)
        params.extend(cond_params)
    sql = f"select {body} as j from {ident(table)} t0"
    if conds:
        sql += " where " + " and ".join(conds)
    if query.get("order"):
        terms = []
        for term in query["order"].split(","):
            column, *mods = term.split(".")
            embed, _, inner = column.partition("(")
            if inner:  # a column of a to-one embedded row: embed(column)
                name, fk = q.to_one[embed]
                column = f"(select s.{ident(inner.rstrip(')'))} from {ident(name)} s where s.{ident(fk[4])} = t0.{ident(fk[2])})"
            else:
                column = f"t0.{ident(column)}"
            terms.append(f"{column} " + " ".join(
                {"asc": "asc", "desc": "desc", "nullsfirst": "nulls first", "nullslast": "nulls last"}[m] for m in mods))
        sql += " order by " + ", ".join(terms)
    if query.get("limit"):
        sql += " limit %s"
        params.append(int(query["limit"]))
    cur.execute(f"select coalesce(jsonb_agg(q.j), '[]') from ({sql}) q", params)
    return cur.fetchone()[0]


def rest(cur, method, table, query, body, headers):
    prefer = headers.get("Prefer") or ""
    if method == "GET":
        return 200, rest_select(cur, table, query)
    params = []
    conds = Query([(k, v) for k, v in query.items() if k not in ("select", "columns")]).where("t0", "", params)
    where = " where " + " and ".join(conds) if conds else ""
    if method == "POST":
        rows = body if isinstance(body, list) else [body]
        cols = ", ".join(ident(c) for c in rows[0])
        cur.execute(f"with ins as (insert into {ident(table)} ({cols}) select {cols} "
                    f"from json_populate_recordset(null::{ident(table)}, %s) returning *) "
                    f"select coalesce(jsonb_agg(to_jsonb(ins)), '[]') from ins", (json.dumps(rows),))
    elif method == "PATCH":
        sets = ", ".join(f"{ident(c)} = r.{ident(c)}" for c in body)
        cur.execute(f"with upd as (update {ident(table)} t0 set {sets} from json_populate_record(null::{ident(table)}, %s) r"
                    f"{where} returning t0.*) select coalesce(jsonb_agg(to_jsonb(upd)), '[]') from upd",
                    [json.dumps(body)] + params)
    elif method == "DELETE":
        cur.execute(f"with del as (delete from {ident(table)} t0{where} returning t0.*) "
                    f"select coalesce(jsonb_agg(to_jsonb(del)), '[]') from del", params)
    else:
        raise ApiError(405, {"code": "PGRST000", "message": "method not allowed", "details": None, "hint": None})
    result = cur.fetchone()[0]
    status = 201 if method == "POST" else 200
    return (status, result) if "return=representation" in prefer else (201 if method == "POST" else 204, None)


def rpc(cur, name, body):
    cur.execute("select proargnames, proargtypes::regtype[]::text[], proretset, prorettype::regtype::text "
                "from pg_proc where proname = %s and pronamespace = 'public'::regnamespace", (name,))
    row = cur.fetchone()
    if not row:
        raise ApiError(404, {"code": "PGRST202", "message": f"Could not find the function public.{name}",
                             "details": None, "hint": None})
    names, types, returns_set, returns = row
    args, params = [], []
    for arg, typ in zip(names or [], types):
        if arg in (body or {}):
            value = body[arg]
            params.append(json.dumps(value) if typ in ("json", "jsonb") else value)
            args.append(f"{ident(arg)} => %s::{typ}")
    call = f"public.{ident(name)}({', '.join(args)})"
    if returns_set:
        cur.execute(f"select coalesce(jsonb_agg(r), '[]') from {call} r", params)
    elif returns == "void":
        cur.execute(f"select {call}", params)
        return 204, None
    else:
        cur.execute(f"select to_jsonb({call})", params)
    return 200, cur.fetchone()[0]


def handle_rest(method, path, query, body, headers):
    uid = caller(headers)
    with transaction() as cur:
        try:
            cur.execute("select set_config('role', %s, true), set_config('request.jwt.claim.sub', %s, true)",
                        ("authenticated" if uid else "anon", uid or ""))
            name = path.removeprefix("/rest/v1/")
            if name.startswith("rpc/"):
                return rpc(cur, name[4:], body)
            ident(name)
            return rest(cur, method, name, query, body, headers)
        except psycopg2.Error as e:
            status = {"23505": 409, "42501": 403, "P0001": 400}.get(e.pgcode, 400)
            raise ApiError(status, {"code": e.pgcode, "message": e.diag.message_primary,
                                    "details": e.diag.message_detail, "hint": e.diag.message_hint})


# ---- storage ----------------------------------------------------------------------------------

def handle_storage(method, path, raw, headers):
    if method == "GET" and path.startswith("/storage/v1/object/public/"):
        file = os.path.join(STORAGE, path.removeprefix("/storage/v1/object/public/"))
        if ".." in path or not os.path.isfile(file):
            raise ApiError(404, {"statusCode": "404", "error": "not_found", "message": "Object not found"})
        with open(file, "rb") as f:
            return 200, (f.read(), mimetypes.guess_type(file)[0] or "application/octet-stream")
    if method in ("POST", "PUT") and path.startswith("/storage/v1/object/"):
        key = path.removeprefix("/storage/v1/object/")
        if not caller(headers):
            raise ApiError(400, {"statusCode": "403", "error": "Unauthorized", "message": "sign in to upload"})
        if ".." in key:
            raise ApiError(400, {"statusCode": "400", "error": "InvalidKey", "message": "invalid key"})
        file = os.path.join(STORAGE, key)
        if os.path.exists(file) and headers.get("x-upsert") != "true":
            raise ApiError(400, {"statusCode": "409", "error": "Duplicate", "message": "The resource already exists"})
        os.makedirs(os.path.dirname(file), exist_ok=True)
        with open(file, "wb") as f:
            f.write(raw)
        return 200, {"Id": str(uuid.uuid4()), "Key": key}
    raise ApiError(404, {"statusCode": "404", "error": "not_found", "message": "not found"})


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def handle_any(self):
        url = urlsplit(self.path)
        query = dict(parse_qsl(url.query, keep_blank_values=True))
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        try:
            if url.path.startswith("/storage/"):
                status, result = handle_storage(self.command, url.path, raw, self.headers)
            else:
                body = json.loads(raw) if raw.strip() else None
                if url.path.startswith("/auth/"):
                    status, result = handle_auth(self.command, url.path, query, body, self.headers)
                elif url.path.startswith("/rest/v1/"):
                    status, result = handle_rest(self.command, url.path, query, body, self.headers)
                else:
                    raise ApiError(404, {"message": "not found"})
        except ApiError as e:
            status, result = e.status, e.body
        self.send_response(status)
        if status == 303:
            self.send_header("Location", result["Location"])
            result = None
        if isinstance(result, tuple):
            data, ctype = result
        else:
            data, ctype = (b"" if result is None else json.dumps(result).encode()), "application/json"
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    do_GET = do_POST = do_PATCH = do_DELETE = do_PUT = handle_any

    def log_message(self, fmt, *args):
        print(self.command, self.path.split("?")[0], args[1] if len(args) > 1 else "", flush=True)


if __name__ == "__main__":
    load_foreign_keys()
    ThreadingHTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
