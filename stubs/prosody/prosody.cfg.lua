-- Prosody configuration for the XMPP server the app talks to (Debian's prosody stands in for the real chat server).
-- PROSODY_DATA and PROSODY_PORT come from the environment of whoever starts it (the tests, the README's start command).
run_as_root = true
daemonize = false
data_path = os.getenv("PROSODY_DATA")
pidfile = os.getenv("PROSODY_DATA") .. "/prosody.pid"
c2s_ports = { tonumber(os.getenv("PROSODY_PORT")) }
s2s_ports = {}
modules_enabled = { "roster", "saslauth", "disco", "ping", "posix" }
modules_disabled = { "s2s", "tls" }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
log = { error = "*stderr" }
VirtualHost "localhost"
