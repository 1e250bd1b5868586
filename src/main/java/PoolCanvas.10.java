import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.EmptyStackException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.game.GameCanvas;

public final class PoolCanvas extends GameCanvas
  implements DiscoveryListener {
  String version = "v0.0.1";
  public static boolean running = false;
  public static boolean finished = false;
  public static int flagBits = 0;
  public static int frameCounter = 0;
  public static int pauseA = -1;
  public static int selectedService = -1;
  public static int selectedItem = -1;
  static String[] wrappedLines = new String[8];
  static int lineCount;
  static String[] logLines = new String[10];
  public static int logCount = 0;
  public static int lastHighlight = -1;
  int selectedLine = -1;
  public static String passwordHash = "30e397fe5ec4372d15180eae6e84072f";
  private static long serviceUuid = 256L;
  Timer timer = null;
  private byte[] pendingBytes = null;
  private int pendingOffset = 0;
  public boolean discovering = false;
  private Vector byteQueue = new Vector();
  int deviceCount = 0;
  int babbleCount = 0;
  LocalDevice localDevice;
  int serviceSearchId = 0;
  public static byte[] outBuffer;
  public static int outCount;
  public static L2CAPConnection connection;
  public static String statusMessage = "no message";
  private DiscoveryAgent discoveryAgent;
  private Hashtable deviceTable = new Hashtable(50);
  private ServiceRecord serviceRecord;
  private boolean serviceFound = false;
  private boolean searchDone = false;
  private boolean inquiryDone = false;
  List deviceList = new List("Select Device", 1);
  private int lightState = 0;
  private int loopCount = 0;
  private int perspectiveState = 0;
  private int discoveryMode = 0;
  private int textureState = 0;
  public static boolean sinEnabled = false;
  public final byte sizeCode;
  public final byte skipCode;
  public final byte sleepCode;
  public byte startCode;
  int inquiryStep;
  int[] glyphStop;
  int[] glyphWidth;
  int[] glyphSub;
  int[] glyphChar;
  public static int[] glyphOffset = new int[64];
  int lastKeyCode;
  public static int originX = 0;
  int deleteFlag;
  int keyActive;
  static Image fontImage;
  public static int pressedOnce = 0;
  int pressedLatch;
  public static int keyMask = 0;
  int gameAction;
  int keyCode;
  static int clipWidth;
  static int screenHeight;
  public static int cursorBlink = 0;
  private long lastKeyTime;
  private int pendingDigit;
  private int pendingCharIndex;
  static int stateIdle = 1;
  static int stateServer = 2;
  static int stateClient = 3;
  public static int currentMode = PoolCanvas.stateIdle;
  public static Pool3DBlueToothServer server = null;
  private Pool3DBlueToothClient client;
  byte[] babbleData;
  byte babbleIndex;
  protected DataInputStream babbleStream;
  public final String[] babbleSuffixes;

  public final void keyPressed(int key) {
    this.keyCode = key;
    this.gameAction = getGameAction(key);
    this.lastKeyCode = key;
    this.keyActive = 1;

    if (this.keyCode == 53) {
      pressedOnce = 1;
      this.pressedLatch = 1;
    }

    // Bits 1, 2, 4 and 8 come from keys 4, 6, 2 and 8 or the matching game actions; the two
    // negative codes set 16 and 32.
    if (this.keyCode == -6)
      keyMask |= 16;
    if (this.keyCode == -7) {
      keyMask |= 32;
    }

    if (this.keyCode == 50)
      keyMask |= 4;
    if (this.keyCode == 56)
      keyMask |= 8;
    if (this.keyCode == 52)
      keyMask |= 1;
    if (this.keyCode == 54)
      keyMask |= 2;

    switch (this.gameAction)
    {
    case 6:
      keyMask |= 8;
      break;
    case 5:
      keyMask |= 2;
      break;
    case 1:
      keyMask |= 4;
      break;
    case 2:
      keyMask |= 1;
      break;
    case 8:
      // pressedLatch lets the fire action raise pressedOnce only once per press.
      if (this.pressedLatch == 0) {
        pressedOnce = 1;
        this.pressedLatch = 1;
      }
      break;
    }
  }

  public final void keyReleased(int key) {
    getGameAction(key);
    // Releasing any key other than 5 clears every bit in keyMask, including directions still held.
    if (key != 53)
      keyMask = 0;
    this.lastKeyCode = key;
    this.keyCode = 0;
    this.pressedLatch = 0;
    pressedOnce = 0;
  }

  public static final int measureText(String text) {
    int length = text.length();
    int width = 0;
    for (int k = 0; k < length; k++) {
      int code = text.charAt(k) - ' ';
      // Characters past the end of glyphMap or mapped to -1 advance 4 pixels; characters below
      // space give a negative index, so text must not contain them.
      int glyph = code >= glyphMap.length ? -1 : glyphMap[code];

      if (glyph == -1)
        width += 4;
      else {
        width += shotPowerTable[glyph];
      }
    }
    return width;
  }

  public static final void drawCenteredText(Graphics g, String text, int y, int clipTop, int clipHeight)
  {
    int spare = 0;
    int maxWidth = 80;
    int textWidth = 0;
    y += 4;

    int length = text.length();
    for (int n = 0; n < length; n++) {
      int code = text.charAt(n) - ' ';
      int glyph = code >= glyphMap.length ? -1 : glyphMap[code];

      if (glyph == -1)
        textWidth += 4;
      else {
        textWidth += shotPowerTable[glyph];
      }
    }
    // The subtraction binds before the shift, so a 60-pixel text on a 176-pixel clip starts at x
    // 58; text wider than the clip gets a negative x.
    int x = clipWidth - textWidth >> 1;
    for (int n = 0; n < length; n++) {
      int code = text.charAt(n) - ' ';
      int glyph = code >= glyphMap.length ? -1 : glyphMap[code];

      if (glyph == -1) {
        x += 4;
      } else {
        // Each glyph is drawn by clipping a glyph-wide window onto the font image, shifted left by
        // glyphOffset so only that glyph shows; glyphs crossing clipTop or the lower edge are cut
        // to the area.
        if (y < clipTop) {
          g.setClip(x + originX, clipTop, shotPowerTable[glyph], 10);
        }
        else if (y + 10 > clipTop + clipHeight) {
          g.setClip(x + originX, 0, shotPowerTable[glyph], clipTop + clipHeight);
        } else {
          g.setClip(x + originX, y, shotPowerTable[glyph], 10);
        }g.drawImage(fontImage, x - glyphOffset[glyph] + originX, y, 0);
        x += shotPowerTable[glyph];
      }
    }
    // The full-screen clip is restored so later drawing is not confined to the last glyph.
    g.setClip(0, 0, clipWidth, screenHeight);
  }

  public static final void drawClippedText(Graphics g, String text, int x, int y, int clipTop, int clipHeight)
  {
    int spare = 0;
    int reserve = 0;
    y += 4;

    int length = text.length();
    for (int m = 0; m < length; m++) {
      int code = text.charAt(m) - ' ';
      int glyph = code >= glyphMap.length ? -1 : glyphMap[code];

      if (glyph == -1)
        x += 4;
      else {
        if (y < clipTop) {
          g.setClip(x, clipTop, shotPowerTable[glyph], 10);
        }
        else if (y + 10 > clipTop + clipHeight) {
          g.setClip(x, 0, shotPowerTable[glyph], clipTop + clipHeight);
        } else {
          g.setClip(x, y, shotPowerTable[glyph], 10);
        }g.drawImage(fontImage, x - glyphOffset[glyph], y, 0);
        x += shotPowerTable[glyph];
      }
    }
    g.setClip(0, 0, clipWidth, screenHeight);
  }

  public final void drawCenteredAt(Graphics g, String text, int y, int unusedX)
  {
    drawCenteredText(g, text, y, 0, screenHeight);
  }

  public final void drawTextInClip(Graphics g, String text, int x, int y, int color)
  {
    drawClippedText(g, text, x, y, 0, screenHeight);
  }

  public final void drawColoredText(Graphics g, String text, int x, int y, int color)
  {
    g.setColor(color);
    g.drawString(text, x, y, 0);
  }

  // Appends the lines last produced by drawWrappedText, keeping only the newest five.
  public static final void appendLog(String prefix)
  {
    // The first wrapped line carries the prefix and the rest follow as entries of their own.
    for (int i = 0; i < lineCount + 1; i++) {
      if (i == 0)
        logLines[logCount] = (prefix + ": " + wrappedLines[i]);
      else {
        logLines[logCount] = wrappedLines[i];
      }
      logCount += 1;
    }

    if (logCount >= 5) {
      for (int i = 0; i < 5; i++) {
        // Only the newest five entries are kept; with logCount 7, entries 2 to 6 move down to 0 to
        // 4.
        logLines[i] = logLines[(i + (logCount - 5))];
      }
      logCount = 5;
    }
  }

  // Word-wraps the text into wrappedLines and draws it unless mode is 3; mode 0 adds a blinking cursor.
  public static final int drawWrappedText(Graphics g, String text, int x, int y, int color, int mode)
  {
    int lineStart = 0;
    int spare = 0;
    Font font = g.getFont();
    int space = 32;

    int line;
    for (line = 0; line < wrappedLines.length; line++) {
      wrappedLines[line] = "";
    }
    lineCount = 0;

    if (font.stringWidth(text) > clipWidth - 20) {
      int end;
      for (end = 0; end < text.length(); end++) {
        // A line is broken once it passes clipWidth minus 20 pixels, at its last space if there is
        // one, otherwise one character back.
        if (font.stringWidth(text.substring(lineStart, end)) > clipWidth - 20) {
          int lastSpace = text.substring(lineStart, end - 1).lastIndexOf(space);
          if (lastSpace >= 0) {
            wrappedLines[lineCount] = text.substring(lineStart, lineStart + lastSpace);
            lineStart += lastSpace + 1;
          } else {
            wrappedLines[lineCount] = text.substring(lineStart, end - 1);
            lineStart = end - 1;
          }
          lineCount += 1;
        }
      }
      wrappedLines[lineCount] = text.substring(lineStart, end);
    } else {
      wrappedLines[lineCount] = text;
    }

    // Mode 3 only fills wrappedLines and lineCount without drawing.
    if (mode != 3)
      for (line = 0; line < lineCount + 1; line++) {
        if (line == lineCount) {
          g.setColor(color);
          g.drawString(wrappedLines[line], x, y + line * font.getHeight(), 0);

          if (mode == 0) {
            // The cursor shows for two of every four cursorBlink values.
            if ((cursorBlink & 0x3) < 2)
            {
              g.drawString("_", x + font.stringWidth(wrappedLines[line]), y + line * font.getHeight(), 0);
            }
          }

        }
        else
        {
          g.setColor(color);
        }
        g.drawString(wrappedLines[line], x, y + line * font.getHeight(), 0);
      }

    // The height used is lineCount + 1 lines times the font height.
    return line * font.getHeight();
  }

  // Multi-tap keypad text entry; key -8 deletes, keys -5 and -6 commit the pending letter.
  private String handleTextEntry(Graphics g, String text, String label, int maxLength, int y)
  {
    int clearKey = -8;
    byte[] letterCounts = new byte[] { 2, 2, 4, 4, 4, 4, 4, 5, 4, 5 };
    char[][] keyLetters = { { '0', '+' }, { ' ', '1' }, { 'A', 'B', 'C', '2' }, { 'D', 'E', 'F', '3' }, { 'G', 'H', 'I', '4' }, { 'J', 'K', 'L', '5' }, { 'M', 'N', 'O', '6' }, { 'P', 'Q', 'R', 'S', '7' }, { 'T', 'U', 'V', '8' }, { 'W', 'X', 'Y', 'Z', '9' } };

    // Within 300 ms of the last digit or delete key, and unless a commit key is waiting, this only
    // redraws and swallows the key.
    if (((this.pendingDigit != 0) || (this.lastKeyCode == clearKey)) && (this.lastKeyCode != -6) && (this.lastKeyCode != -5) && (this.lastKeyTime + 300L > System.currentTimeMillis()))
    {
      if ((this.lastKeyCode == -6) && (this.pendingDigit != 0)) {
        text = text + keyLetters[(this.pendingDigit - 48)][this.pendingCharIndex];
        this.pendingDigit = 0;
      }
      if (this.pendingDigit != 0) {
        drawWrappedText(g, text + keyLetters[(this.pendingDigit - 48)][this.pendingCharIndex], 10, y, 16777215, 1);
      }
      else
      {
        drawWrappedText(g, text, 10, y, 16777215, 0);
      }

      this.lastKeyCode = 0;
      return text;
    }

    // A pending letter left alone for more than 1.5 s is committed to the text.
    if ((this.lastKeyTime < System.currentTimeMillis() - 1500L) && (this.pendingDigit != 0))
    {
      text = text + keyLetters[(this.pendingDigit - 48)][this.pendingCharIndex];
      this.pendingDigit = 0;
      this.pendingCharIndex = 0;
    }

    if (this.deleteFlag == 0) {
      if ((this.lastKeyCode == -6) && (this.pendingDigit != 0)) {
        text = text + keyLetters[(this.pendingDigit - 48)][this.pendingCharIndex];
        this.pendingDigit = 0;
      }
      if (this.lastKeyCode == clearKey) {
        this.lastKeyTime = System.currentTimeMillis();
        if (this.pendingDigit != 0) {
          this.pendingDigit = 0;
          this.pendingCharIndex = 0;
        } else {
          if (text.length() == 1) {
            text = "";
          }

          if (text.length() > 1) {
            text = text.substring(0, text.length() - 1);
          }
          this.deleteFlag = 1;
        }

      }

      // Keys 48 to 57 are the characters '0' to '9', and the key value minus 48 picks the row in
      // keyLetters.
      if ((this.lastKeyCode >= 48) && (this.lastKeyCode <= 57) && (text.length() < maxLength))
      {
        this.lastKeyTime = System.currentTimeMillis();
        // Pressing the same digit again cycles its letters; pressing 7 three times gives R, a
        // fourth time S.
        if ((this.pendingDigit != 0) && (this.pendingDigit == this.lastKeyCode)) {
          // The modulus comes from letterCounts, so each count must equal the length of the
          // matching keyLetters row.
          this.pendingCharIndex = ((this.pendingCharIndex + 1) % letterCounts[(this.pendingDigit - 48)]);
        }
        else
        {
          // A different digit commits the previous pending letter before starting a new one.
          if (this.pendingDigit != 0) {
            text = text + keyLetters[(this.pendingDigit - 48)][this.pendingCharIndex];
          }
          this.pendingCharIndex = 0;
        }
        this.pendingDigit = this.lastKeyCode;
      }

    }

    if (this.pendingDigit != 0) {
      drawWrappedText(g, text + keyLetters[(this.pendingDigit - 48)][this.pendingCharIndex], 10, y, 16777215, 1);
    }
    else {
      drawWrappedText(g, text, 10, y, 16777215, 0);
    }
    // Commit and delete codes stay in lastKeyCode so the caller can still act on them; other keys
    // are consumed.
    if ((this.lastKeyCode != -5) && (this.lastKeyCode != -6) && (this.lastKeyCode != clearKey)) {
      this.lastKeyCode = 0;
    }
    return text;
  }

  // Blocks until a queued byte is available.
  private byte readByte()
  {
    while (true) {
      // The current array is drained before the next queued one is taken, so byte order across
      // arrays is kept.
      if (this.pendingBytes != null) {
        byte[] buffer = this.pendingBytes;
        int index = this.pendingOffset++;
        byte value = buffer[index];

        if (this.pendingOffset >= this.pendingBytes.length) {
          this.pendingBytes = null;
        }
        return value;
      }

      synchronized (this.byteQueue) {
        // Whoever adds to byteQueue must call notify on it while holding its lock, or this wait
        // never ends; an interrupt just waits again.
        while (this.byteQueue.size() == 0) {
          try {
            this.byteQueue.wait();
          }
          catch (InterruptedException e)
          {
          }
        }

        this.pendingBytes = ((byte[])this.byteQueue.elementAt(0));
        this.byteQueue.removeElementAt(0);
        this.pendingOffset = 0;
      }
    }
  }

  public static final void writeString(String text)
  {
    byte[] bytes = text.getBytes();
    if (currentMode == stateClient)
      try {
        writeBytes(bytes, 0, bytes.length);
        flushPartial();
      }
      catch (EmptyStackException e)
      {
      }
  }

  // A packet starts with a two-byte big-endian length that includes these two bytes.
  public final void onDataReceived(byte[] packet, int offset, int length)
  {
    if (length <= 2) return;

    // The length field counts its own two bytes, so a header of 0x00 0x07 announces five payload
    // bytes; flushOutput writes the header the same way.
    int count = (((packet[0] & 0xFF) << 8 | packet[1] & 0xFF) - 2);
    // A length that is negative or longer than the bytes received drops the whole packet.
    if ((count < 0) || (count > length - 2) || (count > packet.length - 2)) return;

    char[] chars = new char[count];
    for (int j = 0; j < count; j++) {
      // Each byte is widened with sign extension, so bytes from 0x80 upward become chars 0xFF80 to
      // 0xFFFF.
      chars[j] = ((char)packet[(j + 2)]);
    }
    Network.dispatch("", String.valueOf(chars));
  }

  private int pumpReader()
  {
    // This loop never returns, so pollLoopFor blocks its caller for good and needs a thread of its
    // own; the bytes read are discarded.
    while (true)
      readByte();
  }

  private void startServer()
  {
    if (currentMode != stateIdle) return;

    currentMode = stateServer;
    server = new Pool3DBlueToothServer(this);
  }

  private void startClient(int index) {
    if (currentMode != stateIdle) return;

    currentMode = stateServer;
    connectTo(index);
  }

  private void stopSession()
  {
    if (currentMode == stateIdle) return;

    // The mode goes to idle first, so a second call returns at once.
    currentMode = stateIdle;

    if (this.timer != null) {
      this.timer.cancel();
      this.timer = null;
    }

    if (server != null) {
      server.closeConnections();
      server = null;
    }
    else if (this.client != null) {
      this.client.closeConnection();
      this.client = null;
    }
  }

  public static final void writeBytes(byte[] data, int offset, int length)
  {
    // outBuffer is created in setConnection, so nothing may be written before a connection is set.
    synchronized (outBuffer) {
      for (int i = 0; i < length; i++) {
        outBuffer[(outCount++)] = data[(offset + i)];
        // A full buffer is sent at once and refilling continues from index 2.
        if (outCount < outBuffer.length)
          continue;
        flushOutput();
      }
    }
  }

  public static final void flushPartial() {
    synchronized (outBuffer) {
      // More than 2 means at least one payload byte is waiting, so a header-only packet is never
      // sent from here.
      if (outCount > 2)
        flushOutput();
    }
  }

  public static final void flushOutput()
  {
    if (connection == null) return;
    try
    {
      // The header stores outCount, which already includes the two header bytes, matching what
      // onDataReceived subtracts.
      outBuffer[0] = ((byte)(outCount >> 8 & 0xFF));
      outBuffer[1] = ((byte)(outCount & 0xFF));
      // The whole MTU-sized buffer goes out whatever outCount is; the receiver trims by the header
      // length.
      connection.send(outBuffer);
      // Restarting at 2 keeps the header slots reserved for the next packet.
      outCount = 2;
    }
    catch (IOException e)
    {
    }
  }

  public final void setConnection(L2CAPConnection newConnection)
  {
    try {
      connection = newConnection;
      // Sizing the buffer to the transmit MTU keeps every send within one L2CAP packet; with an
      // MTU of 672 each packet carries up to 670 payload bytes.
      outBuffer = new byte[connection.getTransmitMTU()];
      outCount = 2;
    }
    catch (IOException e) {
    }
    currentMode = stateClient;
  }

  public final void disconnect() {
    stopSession();
  }

  private void connectTo(int index)
  {
    // The flags are cleared before the index check, so even an empty selection resets the search
    // state.
    this.serviceFound = false;
    this.searchDone = false;

    if (index == -1) return;
    try
    {
      String name = this.deviceList.getString(index);
      RemoteDevice device = (RemoteDevice)this.deviceTable.get(name);

      if (device == null) return;

      // Only records matching both the fixed short UUID and the long UUID built from passwordHash
      // are found.
      UUID[] uuids = { new UUID(serviceUuid), new UUID(passwordHash, false) };

      try
      {
        this.serviceSearchId = this.discoveryAgent.searchServices(null, uuids, device, this);
      }
      catch (BluetoothStateException e)
      {
      }
    }
    catch (Exception e) {
    }
  }

  private void refreshDeviceList() {
    int count = this.deviceList.size();
    while (count > 0) {
      this.deviceList.delete(count - 1);
      count--;
    }
    Enumeration names = this.deviceTable.keys();
    while (names.hasMoreElements())
      try {
        String name = (String)names.nextElement();
        this.deviceList.append(name, null);
      }
      catch (Exception e)
      {
      }
  }

  private void resetSearch()
  {
    this.discovering = true;
    this.deviceTable = null;
    this.deviceTable = new Hashtable(50);
    this.deviceCount = 0;
    this.lightState = 0;
    this.perspectiveState = 0;
    this.searchDone = false;
    statusMessage = "No Message";

    beginInquiry();
  }

  private void beginInquiry()
  {
    try {
      this.localDevice = LocalDevice.getLocalDevice();
    }
    catch (BluetoothStateException e) {
      // If getLocalDevice fails, localDevice keeps its earlier value; a null there makes the next
      // step fail and set its own message.
      statusMessage = "BluetoothStateException: ";
    }
    try
    {
      this.discoveryAgent = null;
      this.discoveryAgent = this.localDevice.getDiscoveryAgent();
    }
    catch (Exception e) {
      statusMessage = "Exception(b2): "; }
    try {
      if (this.discoveryMode == 0)
        this.discoveryAgent.startInquiry(10390272, this);
      else
        this.discoveryAgent.startInquiry(10390323, this);
    }
    catch (BluetoothStateException e)
    {
      statusMessage = "Exception(b3): ";
    }
  }

  public final void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass)
  {
    String name = "null";
    try
    {
      name = device.getFriendlyName(false);
      int major = deviceClass.getMajorDeviceClass();
      deviceClass.getMinorDeviceClass();
      statusMessage = "Found: " + name;

      // 512 is the phone major device class
      if ((name != null) && 
        (major == 512))
      {
        this.deviceCount += 1;
        // Devices are keyed by friendly name, so two devices with the same name share one entry
        // and the last one found wins.
        this.deviceTable.put(name, device);
      }
    }
    catch (Exception e)
    {
      statusMessage = ("Error (b4) " + e.toString());

      this.deviceCount += 1;
      // A device whose name cannot be read is still listed, under a numbered name.
      this.deviceTable.put("Device " + this.deviceCount, device); }
  }

  public final void servicesDiscovered(int transId, ServiceRecord[] records) {
    // Only the first L2CAP record is kept; later batches are ignored once one is found.
    if (this.serviceFound) return;
    for (int i = 0; i < records.length; i++)
      try {
        int[] attributeIds = records[i].getAttributeIDs();
        for (int j = 0; j < attributeIds.length; j++) {}
        String url = records[i].getConnectionURL(0, false);

        // A URL without a colon makes substring throw, and that record is skipped.
        String scheme = url.substring(0, url.indexOf(':'));

        if (scheme.equals("btl2cap")) {
          this.serviceRecord = records[i];
          this.serviceFound = true;
          return;
        }
      }
      catch (Exception e)
      {
      }
  }

  public final void serviceSearchCompleted(int transId, int respCode)
  {
    // With inquiryDone set the search only marks completion and never starts a client.
    if (this.inquiryDone) {
      this.searchDone = true;
      return;
    }

    if (this.serviceFound) {
      this.client = new Pool3DBlueToothClient(this, this.serviceRecord);
      this.client.start();
    }
    else {
      this.searchDone = true;
    }
  }

  public final void inquiryCompleted(int discType)
  {
    // For discType 7 or 5 the device list keeps its previous entries.
    if ((discType == 7) || (discType == 5)) {
      this.discovering = false;
      statusMessage = "Inquiry Error !";
      return;
    }

    refreshDeviceList();
    this.discovering = false;
  }

  public final void loadBabble(String baseName, String extra, int index)
  {
    try {
      // This always evaluates to 0, so the first suffix is the one loaded.
      this.babbleIndex = ((byte)(0 & 0x7FFF));
      InputStream input = getClass().getResourceAsStream(baseName + "." + this.babbleSuffixes[this.babbleIndex]);
      DataInputStream dataInput = new DataInputStream(input);
      // The resource starts with a four-byte big-endian size followed by that many data bytes.
      int size = dataInput.readInt();
      this.babbleData = new byte[size];
      int done = 0;
      do
        done += dataInput.read(this.babbleData, done, size - done);
      while (done < size);
    }
    catch (IOException e) {
      System.out.println("ERROR: Couldn't load babble file." + e);
    }
    this.babbleStream = new DataInputStream(new ByteArrayInputStream(this.babbleData));
  }

  // Looks up a word through the offset table at the start of the babble data.
  public final String getBabbleWord(int word)
  {
    try
    {
      word -= 0;
      // reset goes back to the mark, which for a fresh ByteArrayInputStream is the start of the
      // data.
      this.babbleStream.reset();
      // Each table entry is a four-byte int, so word 3 skips 12 bytes and reads the int at bytes
      // 12 to 15.
      this.babbleStream.skip(word << 2);
      // The stored offset counts from just after that int, byte 16 for word 3.
      this.babbleStream.skip(this.babbleStream.readInt());
      // Two bytes are passed over before readUTF, which then reads its own two-byte length and the
      // modified UTF-8 text.
      this.babbleStream.skip(2L);
      return this.babbleStream.readUTF();
    } catch (IOException e) {
      System.out.println("Couldn't find word " + word + " " + e);
    }return null;
  }

  static final int pollLoopFor(PoolCanvas canvas)
  {
    return canvas.pumpReader();
  }
}
