/*
 * Replacement for the SmartFox client's util.ConfigData (not served by any registry), written from
 * its callers: the connection settings that SmartFoxHandler.connect makes.
 */
package sfs2x.client.util;

public class ConfigData {
    private String _host = "127.0.0.1";
    private int _port = 9933;
    private String _zone;
    private boolean _debug;
    private int _httpPort = 8080;
    private boolean _useBBox = true;
    private int _bboxPollingRate = 700;

    public String getHost() { return _host; }
    public void setHost(String host) { _host = host; }
    public int getPort() { return _port; }
    public void setPort(int port) { _port = port; }
    public String getZone() { return _zone; }
    public void setZone(String zone) { _zone = zone; }
    public void setDebug(boolean debug) { _debug = debug; }
    public void setHttpPort(int httpPort) { _httpPort = httpPort; }
    public void setUseBBox(boolean useBBox) { _useBBox = useBBox; }
    public void setBboxPollingRate(int bboxPollingRate) { _bboxPollingRate = bboxPollingRate; }
}
