package letto.config.application;

public enum Protokoll {
    HTTP, HTTPS, HTTP_or_HTTPS;

    public String getProtokoll() {
        if (this==null) return "";
        if (this.equals(Protokoll.HTTP_or_HTTPS)) return Protokoll.HTTPS.getProtokoll();
        return this.toString().toLowerCase()+"://";
    }
}
