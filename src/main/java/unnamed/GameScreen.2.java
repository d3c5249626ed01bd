package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameEngine
{
  private static final byte GROUP_BG = 0;

  private static final byte GROUP_BTN = 1;

  private static final byte GROUP_STRIP = 2;

  private static final byte PHASE_CUP1 = 1;

  private static final byte PHASE_CUP2 = 2;

  private static final byte DEFEAT = 17;

  public int turnCounter = 0;

  public boolean langLoaded = false;

  public boolean started = false;

  public long startTime2 = 0L;

  public long elapsedTime = 0L;

  public GameCanvas view;

  public static Image[] images2 = new Image[3];

  public static int frameCounter = 0;

  public byte endMatchStep = 0;

  public byte cupCount;

  public byte phase;

  public byte cursorDir;

  public byte period;

  public boolean confirmPending;

  public int cupScore;

  public short pendingCount;

  public boolean advance;

  public String statusText;

  public Random random;

  public boolean finished;

  public short timer;

  public byte direction;

  public boolean mainMenuReady;

  public boolean stringsLoaded;

  public byte languageIndex;

  public static int selectedIndex = 0;

  public static int secondaryIndex = 0;

  public static boolean paused2 = false;

  public String[] labels;

  public int[] positions;

  public String[] cupNames;

  public boolean hasTrophy;

  public boolean attacking;

  public boolean defending;

  public boolean allowSave;

  public boolean nameSaved;

  public boolean powerup6Used;

  public static int[] lastResult;

  public int turnIndex;

  public static long startTime = 0L;

  public static long timeLimit = 3000L;

  public static long pauseStart = 0L;

  public static boolean hintShown = false;

  public int[] velocity;

  public static int cameraShake;

  public static int cameraShakeTime;

  public byte multiplier;

  public int[] workBuffer;

  public int cols;

  public String dataFile;

  public byte rows;

  /**
   * Every branch that calls resetImageArrays does so before its loadImage calls, because resetting
   * discards all loaded slots.
   */
  public final void onStateChanged(int i)
  {
    switch(i)
    {
    default:
      break;

    case 2:
      ((GameScreen2) view).refresh();
      resetImageArrays();
      loadImage(GROUP_BTN, "publisher");
      loadImage(GROUP_BG, "bg_decal");
      // The countdown starts from now, so the first tick does not subtract time spent before this
      // state.
      startTime = System.currentTimeMillis();
      timeLimit = 4500L;
      break;

    case 3:
      // The string table is read only once per run, and states 3 and 23 share the stringsLoaded
      // guard.
      if (!stringsLoaded)
      {
        readStringTable("/lang" + languageIndex);
        System.gc();
        stringsLoaded = true;
      }

      for (i = 0; i < images2.length; i++)
        images2[i] = null;

      resetImageArrays();
      loadImage(GROUP_BG, "bg_decal");
      loadImage(GROUP_STRIP, "strip");
      loadImage(GROUP_BTN, "button1");
      break;

    case 4:
      resetImageArrays();
      loadImage(GROUP_BG, "splash");
      timeLimit = 3000L;
      break;

    case 5:
      // fall through

    case 6:
      // fall through

    case 17:
      // fall through

    case 18:
      resetImageBuffer();
      // Entering state 17 (DEFEAT) keeps selectedIndex, and the other three states reset it.
      if (i != DEFEAT)
        selectedIndex = 0;

      loadImage(GROUP_BG, "bg_decal");
      loadImage(GROUP_BTN, "button1");
      loadImage(GROUP_STRIP, "button2");
      System.gc();
      break;

    case 7:
      resetImageBuffer();
      selectedIndex = 0;
      loadIcon(1, 3);
      loadIcon(2, 4);
      loadIcon(3, 5);
      loadIcon(4, 6);
      loadItemIcon(7);
      // Fixed position of slot 3 onwards relative to cup icons: icons 1..4 go into slots 3..6 and
      // the gray icon into slot 7.
      loadImage(GROUP_BG, "bg_decal");
      loadImage(GROUP_BTN, "button1");
      loadImage(GROUP_STRIP, "button2");
      loadCupInfo();
      break;

    case 8:
      resetImageBuffer();
      selectedIndex = 0;
      loadImage(GROUP_BG, "bg_decal");
      loadImage(GROUP_BTN, "button1");
      loadImage(GROUP_STRIP, "button2");
      break;

    case 11:
      resetImageBuffer();
      selectedIndex = 0;
      loadIceAssets();
      loadImage(GROUP_BG, "bg_decal");
      loadImage(GROUP_BTN, "button1");
      loadImage(GROUP_STRIP, "button2");
      break;

    case 12:
      resetImageBuffer();
      selectedIndex = 0;
      loadIcon(1, 3);
      loadIcon(2, 4);
      loadIcon(3, 5);
      loadIcon(4, 6);
      loadItemIcon(7);
      loadItemIcon(8);
      loadItemIcon(9);
      loadItemIcon(10);
      loadImage(GROUP_BG, "bg_decal");
      loadImage(GROUP_BTN, "button1");
      loadImage(GROUP_STRIP, "button2");
      loadCupInfo();
      break;

    case 13:
      offsetX = 0;
      offsetY = 0;
      cols = 2;
      rows = 2;
      resetImageArrays();
      clearFlags();
      loadCupInfo();
      loadIcon(0, 8);
      loadIcon(selectedIndex + 1, 9);
      loadImage(GROUP_BG, "bg_decal");
      loadImage(4, "versus");

      // selectedIndex + 1 is the same value passed to loadIcon above. getStatsIndex maps dataFile
      // back to it, and any index outside 1..4 leaves dataFile unchanged.
      switch(selectedIndex + 1)
      {
      case 1:
        dataFile = "/stat";
        break;

      case 2:
        dataFile = "/gtat";
        break;

      case 3:
        dataFile = "/ftat";
        break;

      case 4:
        dataFile = "/dtat";
        break;

      default:
        break;
      }

      ((GameScreen2) view).refresh();
      resetMatch();
      break;

    case 15:
      System.gc();
      break;

    case 16:
      endMatchStep = 0;
      break;

    case 19:
      releaseSpellImages();
      timeLimit = 3000L;
      loadImage(GROUP_BG, "ending" + selectedIndex);
      break;

    case 20:
      resetImageArrays();
      loadImage(GROUP_BTN, "infusio");
      loadImage(GROUP_BG, "bg_decal");
      timeLimit = 3000L;
      startTime = System.currentTimeMillis();
      break;

    case 23:
      if (!stringsLoaded)
      {
        readStringTable("/lang" + languageIndex);
        System.gc();
        stringsLoaded = true;
      }

      resetImageArrays();
      loadImage(GROUP_BG, "bg_decal");
      loadImage(GROUP_BTN, "button1");
      loadImage(GROUP_STRIP, "button2");
      break;
    }
  }

  public final void releaseSpellImages()
  {
    resetImageArrays();
    sprites[2] = null;
    sprites[2] = null;
    sprites[2] = null;
  }

  public final boolean loadImage(int i, String src)
  {
    return super.loadImage(i, src);
  }

  /**
   * Only ids 7..10 load anything, each into the slot with the same number. Other ids are ignored.
   */
  public final void loadItemIcon(int i)
  {
    String src = null;
    switch(i)
    {
    default:
      break;

    case 7:
      src = "icon_gray";
      break;

    case 8:
      src = "shoes_silver";
      break;

    case 9:
      src = "shoes_gold";
      break;

    case 10:
      src = "check";
      break;
    }

    if (null != src)
    {
      loadImage(i, src);
    }
  }

  /**
   * Each sheet is loaded only when its slot is empty, so entering this state again keeps sheets
   * already in memory.
   */
  public final void loadIceAssets()
  {
    loadImage(0, "sts");
    if (null == sprites[3])
    {
      loadImageGroup(3, new String[]{"/sheet_of_ice.cpf"}, "/sheet_of_ice.spr", null, null, false);
    }

    if (null == imageGroups[4])
    {
      imageGroups[4] = loadSingleSheet("/spell_icons.cpf", false);
    }

    if (null == imageGroups[3])
    {
      imageGroups[3] = loadSingleSheet("/transmute.cpf", false);
    }
  }

  /**
   * Only ids 0..4 load an image. Any other id leaves the slot untouched.
   */
  public final void loadIcon(int i, int offset)
  {
    String src = null;
    switch(i)
    {
    default:
      break;

    case 0:
      src = "icon_ronaldo";
      break;

    case 1:
      src = "icon_skeleton";
      break;

    case 2:
      src = "icon_greenskins";
      break;

    case 3:
      src = "icon_frozenhell";
      break;

    case 4:
      src = "icon_dark";
      break;
    }

    if (null != src)
    {
      loadImage(offset, src);
    }
  }

  /**
   * Unlike loadIcon, any id outside 0..4 still loads a default avatar.
   */
  public final void loadAvatar(int i, int offset)
  {
    switch(i)
    {
    default:
      loadImage(offset, "avatar_ronalda");
      break;

    case 0:
      loadImage(offset, "avatar_ronaldo");
      break;

    case 1:
      loadImage(offset, "avatar_skeleton");
      break;

    case 2:
      loadImage(offset, "avatar_greenskins");
      break;

    case 3:
      loadImage(offset, "avatar_frozenhell");
      break;

    case 4:
      loadImage(offset, "avatar_dark");
      break;
    }
  }

  /**
   * Both references are dropped before System.gc(), so the old images can be collected before the
   * new arrays are allocated.
   */
  public final void resetImageArrays()
  {
    images = null;
    imageGroups = null;
    System.gc();
    images = new Image[imageCount];
    imageGroups = new Image[groupCount][];
  }

  /**
   * The record is 10 ints followed by 10 entries of a length byte plus that many chars. The order
   * must match saveLeaderboard. positions and labels must already hold 10 entries.
   */
  public final boolean loadLeaderboard()
  {
    RecordStore rs = null;
    try
    {
      rs = RecordStore.openRecordStore("cruf_ldrboard", true);
      // On first run record 1 does not exist yet. The exception sends control to resetLeaderboard,
      // which writes defaults.
      byte[] byteData = new byte[rs.getRecordSize(1)];
      ByteArrayInputStream bais = new ByteArrayInputStream(byteData);
      DataInputStream dis = new DataInputStream(bais);
      rs.getRecord(1, byteData, 0);

      for (byte i = 0; i < 10; i++)
      {
        positions[i] = dis.readInt();
      }

      for (byte j = 0; j < 10; j++)
      {
        byte length = dis.readByte();
        labels[j] = "";
        for (byte k = 0; k < length; k++)
        {
          labels[j] += dis.readChar();
        }

      }

      rs.closeRecordStore();
    }
    catch(Exception e)
    {
      // Resetting also clears nameSaved and rewrites settings, so a broken leaderboard forces the
      // name to be entered again.
      resetLeaderboard();
      e.printStackTrace();
      try
      {
        rs.closeRecordStore();
      }
      catch(Exception ex)
      {
      }

      return false;
    }
    return true;
  }

  public final void resetLeaderboard()
  {
    positions = new int[10];
    labels = new String[10];
    for (byte i = 0; i < 10; i++)
    {
      positions[i] = 0;
      labels[i] = "c.ronaldo";
    }

    saveLeaderboard();
    nameSaved = false;
    saveSettings();
  }

  public final boolean saveLeaderboard()
  {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    RecordStore rs = null;
    byte[] byteData = null;
    try
    {
      rs = RecordStore.openRecordStore("cruf_ldrboard", true);
      for (byte i = 0; i < 10; i++)
      {
        dos.writeInt(positions[i]);
      }

      for (byte j = 0; j < 10; j++)
      {
        // The length goes into one signed byte, so a label of 128 characters or more does not read
        // back intact.
        dos.writeByte(labels[j].length());
        dos.writeChars(labels[j]);
      }

      dos.flush();
      byteData = baos.toByteArray();
      // Record 1 is overwritten once the store has any record. The first addRecord in a new store
      // gets id 1.
      if (rs.getNumRecords() > 0)
      {
        rs.setRecord(1, byteData, 0, byteData.length);
      }
      else
      {
        rs.addRecord(byteData, 0, byteData.length);
      }

      baos.reset();
      rs.closeRecordStore();
      return true;
    }
    catch(Exception e)
    {
    }

    return false;
  }

  /**
   * phase alternates 1 and 2, and cupCount grows only on the 2 to 1 step. Leaving phase 1 raises
   * period, capped at 5. cursorDir follows it when they were equal, so 2/2 becomes 3/3. The new
   * state is saved at once.
   */
  public final void advanceTurn()
  {
    if (phase == PHASE_CUP1)
    {
      phase = PHASE_CUP2;
      if (!(cursorDir == 5))
      {
        if (cursorDir == period)
        {
          cursorDir++;
        }
      }

      if (!(period == 5))
      {
        period++;
      }
    }
    else if (phase == PHASE_CUP2)
    {
      cupCount++;
      phase = PHASE_CUP1;
    }

    multiplier++;
    saveCupInfo();
  }

  /**
   * An empty store returns false and leaves every field untouched. Any read failure installs
   * defaults and saves them. cupNames must already hold 8 entries, because entries are assigned in
   * place.
   */
  public final boolean loadCupInfo()
  {
    try
    {
      RecordStore rs = RecordStore.openRecordStore("cruf_cupinfo", true);
      if (rs.getNumRecords() <= 0)
      {
        rs.closeRecordStore();
        return false;
      }

      byte[] byteData = new byte[rs.getRecordSize(1)];
      ByteArrayInputStream bais = new ByteArrayInputStream(byteData);
      DataInputStream dis = new DataInputStream(bais);
      rs.getRecord(1, byteData, 0);
      // Field order must match saveCupInfo exactly.
      cupCount = dis.readByte();
      cursorDir = dis.readByte();
      period = dis.readByte();
      hasTrophy = dis.readBoolean();
      attacking = dis.readBoolean();
      defending = dis.readBoolean();
      allowSave = dis.readBoolean();
      phase = dis.readByte();

      for (byte i = 0; i < 8; i++)
      {
        cupNames[i] = dis.readUTF();
      }

      cupScore = dis.readInt();
      multiplier = dis.readByte();
      dis.close();
      bais.close();
      rs.closeRecordStore();
    }
    catch(Exception e)
    {
      cupCount = 1;
      cursorDir = 0;
      period = 0;
      hasTrophy = false;
      attacking = false;
      defending = false;
      allowSave = false;
      phase = 1;
      multiplier = 1;
      cupNames = new String[]{"", "", "", "", "", "", "", ""};

      cupScore = 0;
      saveCupInfo();
      e.printStackTrace();
      return false;
    }
    return true;
  }

  public final boolean saveCupInfo()
  {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    RecordStore rs = null;
    byte[] byteData = null;
    try
    {
      rs = RecordStore.openRecordStore("cruf_cupinfo", true);
      dos.writeByte(cupCount);
      dos.writeByte(cursorDir);
      dos.writeByte(period);
      dos.writeBoolean(hasTrophy);
      dos.writeBoolean(attacking);
      dos.writeBoolean(defending);
      dos.writeBoolean(allowSave);
      dos.writeByte(phase);

      for (byte i = 0; i < 8; i++)
      {
        dos.writeUTF(cupNames[i]);
      }

      dos.writeInt(cupScore);
      dos.writeByte(multiplier);
      dos.flush();
      byteData = baos.toByteArray();
      if (rs.getNumRecords() > 0)
      {
        rs.setRecord(1, byteData, 0, byteData.length);
      }
      else
      {
        rs.addRecord(byteData, 0, byteData.length);
      }

      baos.reset();
      dos.close();
      baos.close();
      rs.closeRecordStore();
    }
    catch(Exception e)
    {
      e.printStackTrace();
      return false;
    }
    return true;
  }

  public final boolean loadSettings()
  {
    try
    {
      RecordStore rs = RecordStore.openRecordStore("cruf_settings", true);
      if (rs.getNumRecords() <= 0)
      {
        rs.closeRecordStore();
        return false;
      }

      byte[] byteData = new byte[rs.getRecordSize(1)];
      ByteArrayInputStream bais = new ByteArrayInputStream(byteData);
      DataInputStream dis = new DataInputStream(bais);
      rs.getRecord(1, byteData, 0);
      // Field order must match saveSettings exactly.
      soundEnabled = dis.readBoolean();
      languageIndex = dis.readByte();
      langLoaded = dis.readBoolean();
      nameSaved = dis.readBoolean();
      dis.close();
      bais.close();
      rs.closeRecordStore();
      return true;
    }
    catch(Exception ex)
    {
      // On failure only soundEnabled is reset. The other fields keep their current values.
      soundEnabled = true;
      ex.printStackTrace();
      return false;
    }

  }

  public final boolean saveSettings()
  {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    RecordStore rs = null;
    byte[] byteData = null;
    try
    {
      rs = RecordStore.openRecordStore("cruf_settings", true);
      dos.writeBoolean(soundEnabled);
      dos.writeByte(languageIndex);
      dos.writeBoolean(langLoaded);
      dos.writeBoolean(nameSaved);
      dos.flush();
      byteData = baos.toByteArray();
      if (rs.getNumRecords() > 0)
      {
        rs.setRecord(1, byteData, 0, byteData.length);
      }
      else
      {
        rs.addRecord(byteData, 0, byteData.length);
      }

      baos.reset();
      dos.close();
      baos.close();
      rs.closeRecordStore();
    }
    catch(Exception e)
    {
      e.printStackTrace();
      return false;
    }

    return true;
  }

  /**
   * startTime holds the previous tick's time, and pauseStart ends up as the milliseconds since
   * then. timeLimit counts down by that amount each tick while hintShown is false. For example,
   * from 4500 it drops below 3000 after about 1.5 s, which sets frameCounter to 1.
   */
  public final void updateGame()
  {
    // in state 15 a gap of more than a second between ticks freezes the timers
    if (gameState == 15)
    {
      if (startTime2 == 0L)
        startTime2 = System.currentTimeMillis();

      elapsedTime = System.currentTimeMillis();

      // A gap of more than 1000 ms between ticks pauses play. hintShown is set so the gap is not
      // charged against timeLimit, and it stays set until state 13 clears it.
      if ((elapsedTime - startTime2) > 1000)
      {
        view.hideNotify();
        gameState = -2;
        paused = true;
        hintShown = true;
        // Rewinding startTime makes the pauseStart computed below cover the whole gap rather than
        // just this tick.
        startTime = startTime2;
      }
      else
      {
        gameState = 15;
        startTime2 = System.currentTimeMillis();
      }
    }

    if (startTime == 0L)
      startTime = System.currentTimeMillis();

    pauseStart = System.currentTimeMillis() - startTime;
    if (!hintShown)
      timeLimit -= pauseStart;

    startTime = System.currentTimeMillis();

    switch(gameState)
    {
    default:
      break;

    case 0:
      loadFonts();
      // Settings must load before state 2, because languageIndex picks the string table that state
      // 3 reads.
      loadSettings();
      setState(2);
      ((GameScreen2) view).refresh();
      return;

    case 2:
      if (timeLimit < 3000L)
        frameCounter = 1;

      if (timeLimit < 1500L)
        frameCounter = 2;

      if (timeLimit < 0L)
      {
        setState(3);
        return;
      }
      break;

    case 3:
      return;

    case 4:
      ((GameScreen2) view).refresh();
      if (!mainMenuReady)
      {
        if (soundEnabled)
        {
          ((GameScreen2) view).refresh();
          playMusic(2, (byte) 0);
        }
        mainMenuReady = true;
      }

      if (advance)
      {
        runLoadStep(getActionTable());
        return;
      }
      // fall through

    case 19:
      // powerup6Used limits music start to once. cameraShake compared with cameraShakeTime selects
      // the variant of track 1.
      if (!powerup6Used)
      {
        if (soundEnabled)
        {
          ((GameScreen2) view).refresh();

          if (cameraShake > cameraShakeTime)
          {
            if (soundEnabled)
            {
              playMusic(1, (byte) 1);
            }
          }
          else if (cameraShake <= cameraShakeTime && soundEnabled)
          {
            playMusic(1, (byte) 2);
          }
        }
        powerup6Used = true;
      }

      if (timeLimit < 0L)
      {
        confirmAction();
        return;
      }
      break;

    case 13:
      ((GameScreen2) view).refresh();
      startTime2 = 0L;
      elapsedTime = 0L;
      hintShown = false;
      paused = false;
      loadStep();
      return;

    case 15:
      updateTick();
      return;

    case 20:
      if (timeLimit < 0L)
      {
        setState(4);
      }
      break;
    }
  }

  /**
   * Convenience overload that uses 181 as the threshold for the four-argument check.
   */
  public final boolean isWithinRange(int[] v1, int[] v2, int[] sightLine)
  {
    return isWithinRange(v1, v2, sightLine, 181);
  }

  /**
   * Returns true when the dot product of the unit direction and the normalized offset from bounds
   * to position is below the threshold. Values are in the same fixed-point scale as dotProduct's
   * result.
   */
  public final boolean isWithinRange(int[] bounds, int[] direction, int[] position, int distance)
  {
    int[] vector = subtract(position, bounds);
    int[] norm = normalize(vector);
    int[] unit = normalizedCopy(direction);
    int product = dotProduct(unit, norm);

    if (product < distance)
      return true;

    return false;
  }

  /**
   * Both bounds are inclusive: value == floor or value == ceiling returns 0.
   */
  public final int compareToRange(int value, int floor, int ceiling)
  {
    if (value < floor)
    {
      return -1;
    }
    else if (value > ceiling)
    {
      return 1;
    }

    return 0;
  }

  public final int[] rotateVector(int[] vec1, int[] vec2, int factor)
  {
    int[] temp1 = scale(vec2, factor);
    // The result is also kept in the static lastResult, so every call overwrites what the previous
    // one left there.
    lastResult = add(vec1, temp1);

    return lastResult;
  }

  public final int[] reflectVector(int[] vec1, int[] vec2, int[] vec3)
  {
    int[] temp1 = subtract(vec3, vec1);
    int[] temp2 = subtract(temp1, vec2);

    return temp2;
  }

  /**
   * If the length of scale rounds to zero, this reduces to a plain reflectVector. Otherwise a
   * factor is picked from a 3x3 table indexed by how the approach and facing dots classify. That
   * factor is multiplied by the distance ratio, and the step is capped at scale3 so it never
   * exceeds the caller's limit.
   */
  public final int[] resolveCollision(int[] vec0, int[] vec1, int[] vec2, int[] result, int[] scale, int[] scale2, int scale3)
  {
    int length = fixedToInt(vectorLength(scale));
    if (length == 0)
    {
      return reflectVector(vec0, vec1, result);
    }

    int[] offset = subtract(result, vec0);
    int vecLength = vectorLength(offset);
    int[] temp1 = normalize(offset);

    int facingDot = dotProduct(normalizedCopy(vec2), normalizedCopy(scale2));
    int approachDot = dotProduct(normalizedCopy(vec2), temp1);
    int ratio = fixedDivide(vecLength, vectorLength(vec1));

    int direction = compareToRange(approachDot, -181, 181);
    int magnitude = compareToRange(facingDot, -181, -181);
    int factor = 0;

    switch(direction)
    {
    case -1:
      switch(magnitude)
      {
      case -1:
        factor = intToFixed(2);
        break;

      case 0:
        factor = intToFixed(2);
        break;

      case 1:
        factor = 128;
        break;

      default:
        break;
      }
      break;

    case 0:
      switch(magnitude)
      {
      case -1:
        factor = intToFixed(4);
        break;

      case 0:
        factor = 205;
        break;

      case 1:
        factor = intToFixed(1);
        break;

      default:
        break;
      }
      break;

    case 1:
      switch(magnitude)
      {
      case -1:
        factor = 218;
        break;

      case 0:
        factor = 461;
        break;

      case 1:
        factor = intToFixed(4);
        break;

      default:
        break;
      }
      break;

    default:
      break;
    }

    int step = fixedMultiply(ratio, factor);

    // Only the upper bound is enforced here. A negative step passes through unchanged.
    if (step > scale3)
      step = scale3;

    return reflectVector(vec0, vec1, rotateVector(result, scale, step));
  }

  /**
   * source must hold at least offset + count entries, or the loop throws
   * ArrayIndexOutOfBoundsException.
   */
  public static final int[] copyRange(int[] source, int offset, int count)
  {
    int[] copy = new int[count];
    for (int i = 0; i < count; i++)
    {
      copy[i] = source[offset + i];
    }

    return copy;
  }

  /**
   * State vectors are three 3-int blocks. The head block is entries 0..2, the mid block is 3..5
   * and the tail block is 6..8.
   */
  public static final int[] headVector(int[] vec)
  {
    return copyRange(vec, 0, 3);
  }

  public static final int[] midVector(int[] vec)
  {
    return copyRange(vec, 3, 3);
  }

  public static final int[] tailVector(int[] vec)
  {
    return copyRange(vec, 6, 3);
  }

  /**
   * temp2 works out to the negated mid vector, so its length is the length of dir. When that step
   * is longer than the remaining distance to pos, the object snaps onto pos and stops instead of
   * overshooting.
   */
  public final void updateMoveVector(int[] state, int[] pos)
  {
    resetCounters();

    int[] dir = midVector(state);
    int[] origin = headVector(state);
    int[] temp1 = add(dir, origin);
    int[] temp2 = subtract(origin, temp1);

    if (vectorLength(temp2) > vectorLength(subtract(origin, pos)))
    {
      state[0] = pos[0];
      state[1] = pos[1];
      state[3] = 0;
      state[4] = 0;
      return;
    }

    // This branch runs only when the step still falls short of the target. The velocity left is
    // the correction from the current step to the exact target offset.
    velocity = subtract(subtract(pos, origin), dir);
  }

  public final void updateMoveWithSpeed(int[] state, int[] pos, int speed)
  {
    resetCounters();

    int[] dir = midVector(state);
    int[] origin = headVector(state);
    int[] scale = tailVector(state);

    int[] direction = midVector(pos);

    velocity = resolveCollision(origin, dir, scale, headVector(pos), direction, tailVector(pos), speed);
  }

  /**
   * state needs at least 11 entries, because entries 3, 4, 6, 7 and 10 are written. The input is
   * clamped to velRange before it is added, and the sum is clamped to tail.
   */
  public final int[] stepPosition(int[] state, int[] inVec, int velRange, int tail, int accelScale)
  {
    int[] temp1 = clampLength(inVec, velRange);
    int[] temp = add(midVector(state), temp1);

    int[] temp2 = clampLength(temp, tail);
    state[3] = temp2[0];
    state[4] = temp2[1];

    // At zero speed the previous facing in state[6..7] is kept, so a stopped object does not lose
    // its heading.
    if (fixedToInt(vectorLength(temp2)) != 0)
    {
      byte prev = computeDirection(state);
      int[] temp3 = normalize(temp2);
      state[6] = temp3[0];
      state[7] = temp3[1];

      // state[10] restarts at zero only when the facing direction computed from the state actually
      // changes.
      if (prev != computeDirection(state))
      {
        state[10] = 0;
      }
    }

    return state;
  }

  public final byte[][] getBaseColors()
  {
    // A new table is built on each call, so callers may modify the result.
    byte[][] colorRanges = new byte[12][];

    colorRanges[0] = new byte[]{95, 0, 6};
    colorRanges[1] = new byte[]{0, 0, 0};
    colorRanges[2] = new byte[]{-108, 13, 22};
    colorRanges[3] = new byte[]{54, 54, 54};
    colorRanges[4] = new byte[]{119, 10, 17};
    colorRanges[5] = new byte[]{37, 37, 37};
    colorRanges[6] = new byte[]{-70, 11, 23};
    colorRanges[7] = new byte[]{70, 70, 70};
    colorRanges[8] = new byte[]{-47, 27, 39};
    colorRanges[9] = new byte[]{98, 98, 98};
    colorRanges[10] = new byte[]{-25, 39, 52};
    colorRanges[11] = new byte[]{112, 112, 112};

    return colorRanges;
  }

  public final byte[][] getExtendedColors()
  {
    byte[][] colorRanges = new byte[18][];
    colorRanges[0] = new byte[]{-127, 78, 0};
    colorRanges[1] = new byte[]{95, 0, 6};
    colorRanges[2] = new byte[]{-95, 96, 0};
    colorRanges[3] = new byte[]{119, 10, 17};
    colorRanges[4] = new byte[]{-59, 118, 0};
    colorRanges[5] = new byte[]{-108, 13, 22};
    colorRanges[6] = new byte[]{-20, -115, 0};
    colorRanges[7] = new byte[]{-70, 11, 23};
    colorRanges[8] = new byte[]{-4, -72, 82};
    colorRanges[9] = new byte[]{-47, 27, 39};
    colorRanges[10] = new byte[]{0, 0, 0};
    colorRanges[11] = new byte[]{95, 0, 6};
    colorRanges[12] = new byte[]{37, 37, 37};
    colorRanges[13] = new byte[]{119, 10, 17};
    colorRanges[14] = new byte[]{70, 70, 70};
    colorRanges[15] = new byte[]{-70, 11, 23};
    colorRanges[16] = new byte[]{98, 98, 98};
    colorRanges[17] = new byte[]{-47, 27, 39};

    return colorRanges;
  }

  public final byte[] getActionTable()
  {
    byte[] actions = new byte[25];

    actions[1] = 1;
    actions[2] = 2;
    actions[3] = 3;
    actions[4] = 8;
    actions[5] = 9;
    actions[6] = 10;
    actions[7] = 11;
    actions[8] = 16;
    actions[9] = 17;
    actions[10] = 18;
    actions[11] = 19;
    actions[12] = 21;
    actions[13] = 22;
    actions[14] = 23;
    actions[15] = 24;
    actions[16] = 25;
    actions[17] = 26;
    actions[18] = 27;
    actions[19] = 28;
    actions[20] = 29;
    actions[21] = 30;
    actions[22] = 31;
    actions[23] = 8;
    actions[24] = 16;

    return actions;
  }

  public final int getStatsIndex()
  {
    int index = 1;

    // dataFile only ever holds one of these literals, so identity comparison is enough
    if (dataFile == "/dtat")
    {
      index = 4;
    }
    else if (dataFile == "/gtat")
    {
      index = 2;
    }
    else if (dataFile == "/ftat")
    {
      index = 3;
    }

    return index;
  }
}
