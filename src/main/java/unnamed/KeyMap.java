/*
 * Static keypad state machine that maps raw key codes to keys and actions through ServiceLocator
 * and forwards press, repeat and release to the current screen. The star and hash keys (actions 15
 * and 16) each cycle a mode 0, 1, 2, 0. While star mode is 1 or 2, keys are uppercased; otherwise,
 * while hash mode is 1 or 2, they go through the hash-mode mapping. Entering either mode clears
 * the other. Timestamps kept across calls decide when mode 1 falls back to 0.
 */
package unnamed;

public final class KeyMap {
  private static long starPressTime = 0L;
  private static long starReleaseTime = 0L;
  private static long hashPressTime = 0L;
  private static long hashReleaseTime = 0L;
  private static long clearPressTime = 0L;
  private static int starState = 0;
  private static int hashState = 0;

  public final static void resetModes() {
    setStarMode(0);
    setHashMode(0);
  }

  /**
   * Values outside 0 to 2 are ignored and leave the mode unchanged.
   */
  public final static void setStarMode(int mode) {
    if ((mode >= 0) && (mode <= 2)) {
      starState = mode;
    }
  }

  public final static void setHashMode(int mode) {
    if ((mode >= 0) && (mode <= 2)) {
      hashState = mode;
    }
  }

  private KeyMap() {
  }

  public final static int getKeyCode(int keyCode) {
    int mappedKey = 0;

    mappedKey = ServiceLocator.getInstance().getEndIndex(keyCode);
    return mappedKey;
  }

  public final static int getKeyAction(int keyCode) {
    int action = 0;
    action = ServiceLocator.getInstance().getStartIndex(keyCode);
    return action;
  }

  /**
   * The action is looked up from the already transformed key, so the current mode can change which
   * action a key produces. Pressing star clears hash mode and the reverse; action 21 only records
   * its press time for keyRepeated.
   */
  public final static void keyPressed(int keyCode) {
    int action = 0;
    int key = getKeyCode(keyCode);

    if ((starState == 1) || (starState == 2)) {
      key = toUpperKey(key);
    } else if ((hashState == 1) || (hashState == 2)) {
      key = applyHashMode(key);
    }

    action = getKeyAction(key);
    switch (action) {
      case 21:
        clearPressTime = System.currentTimeMillis();
        break;
      case 15:
        hashState = 0;
        starPressTime = System.currentTimeMillis();
        starState += 1;
        if (starState > 2) {
          starState = 0;
        }

        break;
      case 16:
        starState = 0;
        hashPressTime = System.currentTimeMillis();
        hashState += 1;
        if (hashState > 2) {
          hashState = 0;
        }
        break;
    }
    ActivatableView topView = null;
    if ((topView = Config.screenManager.currentScreen) != null) {
      topView.onTap(action, key);
    }
  }

  /**
   * Star, hash and action 17 are not forwarded; every other action reaches onLongTap with a
   * duration of 0.
   */
  public final static void keyReleased(int keyCode) {
    int action = 0;
    int key = getKeyCode(keyCode);

    if ((starState == 1) || (starState == 2)) {
      key = toUpperKey(key);
    } else if ((hashState == 1) || (hashState == 2)) {
      key = applyHashMode(key);
    }

    action = getKeyAction(key);
    switch (action) {
      case 15:
      case 16:
      case 17:
        break;
      default:
        ActivatableView topView = null;
        if ((topView = Config.screenManager.currentScreen) != null) {
          topView.onLongTap(action, key, 0L);
        }
        break;
    }
  }

  public final static void keyRepeated(int keyCode) {
    int action = 0;
    int key = getKeyCode(keyCode);

    if ((starState == 1) || (starState == 2)) {
      key = toUpperKey(key);
    } else if ((hashState == 1) || (hashState == 2)) {
      key = applyHashMode(key);
    }

    action = getKeyAction(key);
    switch (action) {
      case 15:
        starReleaseTime = System.currentTimeMillis();
        // Mode 1 drops back to 0 when more than 1000 ms pass between the press and this event, or
        // when action 21 was pressed after the star press; modes 0 and 2 stay as they are.
        if ((starState == 1) &&
            ((starReleaseTime - starPressTime > 1000L) || (clearPressTime > starPressTime))) {
          starState = 0;
        }
        break;
      case 16:
        hashReleaseTime = System.currentTimeMillis();
        if ((hashState == 1) &&
            ((hashReleaseTime - hashPressTime > 1000L) || (clearPressTime > hashPressTime))) {
          hashState = 0;
        }
        break;
    }

    // Action 21 resets star or hash if it is in mode 1 and has repeated since its press; star is
    // checked first.
    if (action == 21) {
      if ((starState == 1) && (starReleaseTime > starPressTime)) {
        starState = 0;
      } else if ((hashState == 1) && (hashReleaseTime > hashPressTime)) {
        hashState = 0;
      }
    }
    ActivatableView topView = null;
    if ((topView = Config.screenManager.currentScreen) != null) {
      topView.onRelease(action, key);
    }
  }

  public final static int applyHashMode(int key) {
    int result = 0;
    result = ServiceLocator.getInstance().mapHashModeKey(key);
    return result;
  }

  public final static int toUpperKey(int key) {
    // Keys of zero or below are returned unchanged.
    if (key > 0) {
      key = Character.toUpperCase((char) key);
    }
    return key;
  }

  /**
   * Key codes are the characters '#', '*' and '0' to '9'. c is lowercased and matched against that
   * key's letters, so matchesKey(50, 'B') is true. Any other key has an empty list and yields
   * false, and '#' also matches a space.
   */
  public final static boolean matchesKey(int key, char c) {
    char cc = Character.toLowerCase(c);
    String keyChars = "";

    switch (key) {
      case 35:
        keyChars = "# ";
        break;
      case 42:
        keyChars = "*";
        break;
      case 48:
        keyChars = "0";
        break;
      case 49:
        keyChars = "1";
        break;
      case 50:
        keyChars = "abc2";
        break;
      case 51:
        keyChars = "def3";
        break;
      case 52:
        keyChars = "ghi4";
        break;
      case 53:
        keyChars = "jkl5";
        break;
      case 54:
        keyChars = "mno6";
        break;
      case 55:
        keyChars = "pqrs7";
        break;
      case 56:
        keyChars = "tuv8";
        break;
      case 57:
        keyChars = "wxyz9";
    }

    return keyChars.indexOf(cc) >= 0;
  }
}
