#!/usr/bin/env bash
# Starts Keycloak 18.0.2 in dev mode on localhost with both parts, the realm in realm/ and the three stand-ins.
# Settings the parts read (FORCE_REDIRECT_URI_CONFIG, USE_SUPPLIED_SUBJECT_DN, JWKS_URI_PREFIX, ...) pass through
# from the caller's environment. Ctrl-C stops all it started.
set -euo pipefail
cd "$(dirname "$0")"
KC=target/keycloak-18.0.2

mvn -B -q install -DskipTests
if [ ! -d "$KC" ]; then
    mvn -B -q -N dependency:copy -Dartifact=org.keycloak:keycloak-quarkus-dist:18.0.2:zip -DoutputDirectory=target
    unzip -q target/keycloak-quarkus-dist-18.0.2.zip -d target
fi
cp 001_custom/target/client-registration-1.0.0.jar 002_custom/target/consent-authenticator-1.0.0.jar "$KC/providers/"
mvn -B -q -pl 001_custom dependency:copy-dependencies -DincludeScope=runtime \
    -DexcludeGroupIds=org.eltevia.rhsso.providers -DoutputDirectory="$PWD/$KC/providers"
mkdir -p "$KC/data/import"
cp realm/openbank-realm.json "$KC/data/import/"

export DCR_VALIDATION_URL=${DCR_VALIDATION_URL:-http://127.0.0.1:8091/validate}
export THREESCALE_SERVER_URL=${THREESCALE_SERVER_URL:-http://127.0.0.1:8092/}
export THREESCALE_SERVICE_TOKEN=${THREESCALE_SERVICE_TOKEN:-threescale-secret}
export THREESCALE_ACCOUNT_PLAN_ID=${THREESCALE_ACCOUNT_PLAN_ID:-1} THREESCALE_SERVICE_PLAN_ID=${THREESCALE_SERVICE_PLAN_ID:-2}
export THREESCALE_APPLICATION_PLAN_ID=${THREESCALE_APPLICATION_PLAN_ID:-3} THREESCALE_PLAN_ID=${THREESCALE_PLAN_ID:-3}
export OBK_EXTERNAL_APPLICATION_URL=${OBK_EXTERNAL_APPLICATION_URL:-'http://127.0.0.1:8093/consent?token={TOKEN}&consent-token={CONSENT_TOKEN}'}
export OBK_AUTH_PUBLIC_KEY_PATH=${OBK_AUTH_PUBLIC_KEY_PATH:-$PWD/target/consent-app-public.pem}
export DISABLE_JWKS_SIGNATURE_VALIDATION=true
export KEYCLOAK_ADMIN=${KEYCLOAK_ADMIN:-admin} KEYCLOAK_ADMIN_PASSWORD=${KEYCLOAK_ADMIN_PASSWORD:-admin}

trap 'kill $(jobs -p) 2>/dev/null' EXIT
java -cp stubs/target/stubs.jar stubs.DcrValidationStub 8091 &
java -cp stubs/target/stubs.jar stubs.ThreeScaleStub 8092 &
java -cp stubs/target/stubs.jar stubs.ConsentAppStub 8093 "$OBK_AUTH_PUBLIC_KEY_PATH" &
"$KC/bin/kc.sh" start-dev --http-host=127.0.0.1 --http-port=8080 --features=dynamic-scopes --import-realm &
wait
