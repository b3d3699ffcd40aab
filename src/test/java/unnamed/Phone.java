/*
 * Runs the game in MicroEmulator's headless emulator and gives the tests three tools: key presses
 * that wait until the canvas has taken them, waits on the game's screenId, and reflective access
 * by dotted paths. start builds the emulator, hands it the shared static record store manager, and
 * polls until the Gamelet's canvas is displayed. atTitle, atStory and atDeployment chain on start
 * to reach fixed screens. get, num, set and call take a Class as the target for static members.
 */
package unnamed;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Starts game.Gamelet in MicroEmulator without a window, its classes and archives loaded from
 * target/classes by the emulator's MIDlet class loader, and plays it by key codes. The game's own
 * objects live in that loader, so they are reached by name.
 */
public class Phone
{
  /**
   * STAR and POUND are the characters '*' and '#'; digit keys are passed as their characters too.
   */
  public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
  /**
   * The canvas's heldKey and pressedKey read NO_KEY when no key is held or waiting, which key
   * relies on.
   */
  public static final int STAR = 42, POUND = 35, NO_KEY = 268435455;

  // The record stores outlast a restart, as the phone's do.
  private static RecordStoreManager stores = new MemoryRecordStoreManager();

  public MIDlet midlet;
  public Object canvas;
  public Object game;

  public static void clearStores() {
    // A new manager drops every save, so the next start finds none.
    stores = new MemoryRecordStoreManager();
  }

  public static Phone start() throws Exception {
    Headless headless = new Headless();
    // Headless keeps its emulator in a private field.
    Common common = (Common) get(headless, "emulator");
    DeviceEntry device = new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false);
    // --appclasspath makes the emulator load game.Gamelet and its resources from target/classes.
    common.initParams(new ArrayList(Arrays.asList(new String[] { "--quiet", "--appclasspath", "target/classes", "game.Gamelet" })), device, J2SEDevice.class);
    // Reusing the static manager lets a save survive stop and a later start.
    stores.init(common);
    common.setRecordStoreManager(stores);
    common.initMIDlet(true);
    Phone phone = new Phone();
    // Polls up to 10 s until the current MIDlet is the Gamelet and a display exists, then takes
    // its displayed canvas.
    long end = System.currentTimeMillis() + 10000;
    while (phone.canvas == null && System.currentTimeMillis() < end) {
      Thread.sleep(20);
      MIDlet current = MIDletBridge.getCurrentMIDlet();
      if (current != null && current.getClass().getName().equals("game.Gamelet") && display() != null) {
        phone.midlet = current;
        phone.canvas = display().getCurrent();
      }
    }
    phone.game = get(phone.canvas, "battle");
    return phone;
  }

  private static DisplayAccess display() {
    return MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
  }

  public boolean running() {
    // False once the emulator has moved on from this MIDlet or the canvas has set stopped.
    return MIDletBridge.getCurrentMIDlet() == midlet && !((Boolean) get(canvas, "stopped")).booleanValue();
  }

  /** Ends the game and waits until the phone has let it go, so that the next start is not lost. */
  public void stop() throws InterruptedException {
    // requestStop goes only to a running game; either way the loop waits up to 5 s for the
    // emulator to drop the MIDlet.
    if (running()) {
      call(canvas, "requestStop");
    }
    long end = System.currentTimeMillis() + 5000;
    while (MIDletBridge.getCurrentMIDlet() == midlet && System.currentTimeMillis() < end) {
      Thread.sleep(10);
    }
  }

  /** Presses and releases a key, and waits for the game to take the press and the release. */
  public void key(int code) throws InterruptedException {
    display().keyPressed(code);
    // the phone hands keys to the canvas on its event thread
    until("heldKey", code);
    // pressedKey back at NO_KEY shows the game has consumed the press; only then is the release
    // sent.
    until("pressedKey", NO_KEY);
    display().keyReleased(code);
    until("heldKey", NO_KEY);
    // one frame more, so that a screen the key asked for is entered
    Thread.sleep(100);
  }

  /**
   * Returns after 5 s without failing, so a key the game ignores leaves the test to its own
   * assertion.
   */
  private void until(String field, int value) throws InterruptedException {
    long end = System.currentTimeMillis() + 5000;
    while (num(canvas, field) != value && System.currentTimeMillis() < end) {
      Thread.sleep(2);
    }
  }

  public void keys(int... codes) throws InterruptedException {
    for (int i = 0; i < codes.length; i++) {
      key(codes[i]);
    }
  }

  public int screen() {
    return ((Integer) get(game, "screenId")).intValue();
  }

  /** Waits up to 30 s for the game to stand on the screen. */
  public void waitFor(int screenId) throws InterruptedException {
    long end = System.currentTimeMillis() + 30000;
    // A pendingScreen of 0 or more means a change of screen is under way, so the wait goes on even
    // when screenId already matches.
    while (screen() != screenId || ((Integer) get(game, "pendingScreen")).intValue() >= 0) {
      // Fails early once the game has stopped.
      if (System.currentTimeMillis() > end || !running()) {
        throw new AssertionError("screen " + screen() + " where " + screenId + " was awaited");
      }
      Thread.sleep(10);
    }
    // the rest of the frame that entered the screen
    Thread.sleep(100);
  }

  /** Polls the game's state for up to 30 s. */
  public void until(String what, java.util.function.BooleanSupplier done) throws InterruptedException {
    long end = System.currentTimeMillis() + 30000;
    // Unlike the private until, this one fails after 30 s, naming what was awaited and the current
    // screen.
    while (!done.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError(what + ", screen " + screen());
      }
      Thread.sleep(10);
    }
  }

  /** The title screen, reached through the loading sequence. */
  public static Phone atTitle() throws Exception {
    Phone phone = start();
    phone.waitFor(0);
    return phone;
  }

  /** A fresh game with no save: main menu, 重新开始, the intro story (17). */
  public static Phone atStory() throws Exception {
    // Without a save, SELECT on the main menu's default entry opens the story.
    clearStores();
    Phone phone = atTitle();
    phone.key(SELECT);
    phone.waitFor(1);
    phone.key(SELECT);
    phone.waitFor(17);
    return phone;
  }

  /** The story skipped: the deployment screen of round 1 (32). */
  public static Phone atDeployment() throws Exception {
    Phone phone = atStory();
    phone.key(SOFT_RIGHT);
    phone.waitFor(32);
    return phone;
  }

  public static Object get(Object target, String path) {
    String[] names = path.split("\\.");
    Object value = target;
    for (int i = 0; i < names.length; i++) {
      value = read(value, names[i]);
    }
    return value;
  }

  private static Object read(Object target, String name) {
    // An all-digit part indexes the array read so far.
    if (name.matches("\\d+")) {
      return java.lang.reflect.Array.get(target, Integer.parseInt(name));
    }
    try {
      // Static fields are read with a null receiver.
      return field(target, name).get(target instanceof Class ? null : target);
    }
    catch (IllegalAccessException e) {
      throw new RuntimeException(e);
    }
  }

  public static int num(Object target, String path) {
    return ((Number) get(target, path)).intValue();
  }

  public static void set(Object target, String path, Object value) {
    // Everything before the last dot is resolved with get; the last part is the field set on that
    // owner.
    int dot = path.lastIndexOf('.');
    Object owner = dot < 0 ? target : get(target, path.substring(0, dot));
    try {
      Field f = field(owner, path.substring(dot + 1));
      Class type = f.getType();
      // Numbers are narrowed to a byte or short field: an Integer 1 becomes (byte) 1. Int fields
      // and other values pass unchanged.
      if (value instanceof Number && type != Integer.TYPE) {
        Number n = (Number) value;
        value = type == Byte.TYPE ? (Object) Byte.valueOf(n.byteValue()) : type == Short.TYPE ? (Object) Short.valueOf(n.shortValue()) : value;
      }
      f.set(owner instanceof Class ? null : owner, value);
    }
    catch (IllegalAccessException e) {
      throw new RuntimeException(e);
    }
  }

  private static Field field(Object target, String name) {
    // Searches the class, then its superclasses; the first declaring class wins.
    for (Class c = target instanceof Class ? (Class) target : target.getClass(); c != null; c = c.getSuperclass()) {
      try {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
      }
      catch (NoSuchFieldException e) {
      }
    }
    throw new RuntimeException("no field " + name);
  }

  /** Calls a game method by name; through method handles, as Java 17's reflection fails a MIDlet class's method from its 16th call. */
  public static Object call(Object target, String name, Object... args) {
    for (Class c = target instanceof Class ? (Class) target : target.getClass(); c != null; c = c.getSuperclass()) {
      Method[] methods = c.getDeclaredMethods();
      for (int i = 0; i < methods.length; i++) {
        // Methods match by name and argument count only, and the first found is taken.
        if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
          try {
            methods[i].setAccessible(true);
            MethodHandle handle = MethodHandles.lookup().unreflect(methods[i]);
            // Instance methods are bound to the target; with a Class target the handle runs
            // unbound, as for a static method.
            return (target instanceof Class ? handle : handle.bindTo(target)).invokeWithArguments(args);
          }
          catch (RuntimeException e) {
            // RuntimeExceptions pass as they are; other throwables, checked ones included, are
            // wrapped.
            throw e;
          }
          catch (Throwable e) {
            throw new RuntimeException(e);
          }
        }
      }
    }
    throw new RuntimeException("no method " + name);
  }

  /** A class of the game, as the MIDlet class loader holds it. */
  public Class gameClass(String name) throws ClassNotFoundException {
    // A game class must come from the MIDlet's loader; one of the same name from the test class
    // path would be a different class.
    return midlet.getClass().getClassLoader().loadClass(name);
  }
}
