package go.dornetix.gojni;

public final class R {
    private R() {
    }
}
