/*
 * Boots GameMIDlet inside a headless MicroEmulator and drives the live canvas from tests. start
 * configures the emulator through reflection, then waits for the canvas to become current and then
 * for state 3. press and go feed key codes into keyPressed and poll canvas fields until the loop
 * thread has reacted. get, set and call reach private members, so rule tests can run single steps
 * on a game paused with hideNotify. Every wait goes through waitUntil, which fails the test on
 * timeout.
 */
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Starts GameMIDlet in MicroEmulator with no display and drives its canvas as a player does: key
 * codes into keyPressed, then a bounded wait for the game's own state.
 */
class GameDriver
{
  /**
   * Navigation and soft keys as the negative codes handed straight to keyPressed; digits and '*'
   * are passed as their characters.
   */
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

  final GameCanvas canvas;
  final MIDlet midlet;
  /**
   * The emulator's record store, kept so a second start can reuse it and read what the first one
   * saved.
   */
  final RecordStoreManager records;

  private GameDriver(GameCanvas canvas, MIDlet midlet, RecordStoreManager records)
  {
    this.canvas = canvas;
    this.midlet = midlet;
    this.records = records;
  }

  /** A first start, with an empty record store: the speed test runs, then the title. */
  static GameDriver start()
  {
    // A null store leaves the in-memory store chosen by the --rms memory argument in place.
    return start(null);
  }

  /** Starts the MIDlet as Headless does, on the given record store when there is one. */
  static GameDriver start(RecordStoreManager records)
  {
    try {
      System.setProperty("java.awt.headless", "true");
      // Headless keeps its emulator in a private field; reading it lets the test set parameters
      // and start the MIDlet itself.
      Field field = Headless.class.getDeclaredField("emulator");
      field.setAccessible(true);
      Common emulator = (Common) field.get(new Headless());
      // In-memory record stores, the system class loader so GameMIDlet comes from the test
      // classpath, and the default device description.
      emulator.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--appclassloader", "system", "GameMIDlet")),
          new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
      if (records != null) {
        emulator.setRecordStoreManager(records);
      }
      emulator.initMIDlet(true);
      MIDlet midlet = MIDletBridge.getCurrentMIDlet();
      // A one-element array lets the lambda hand the driver out. It is only built once a
      // GameCanvas, not GameMIDlet's empty Form, is current.
      GameDriver[] driver = new GameDriver[1];
      waitUntil(() -> {
        Displayable current = Display.getDisplay(midlet).getCurrent();
        if (current instanceof GameCanvas) {
          driver[0] = new GameDriver((GameCanvas) current, midlet, emulator.getRecordStoreManager());
        }
        return driver[0] != null;
      }, 10000);
      // State 3 follows the speed test on a first start, or comes at once on a later one; 15
      // seconds leaves room for the speed test.
      driver[0].waitState(3, 15000);
      return driver[0];
    } catch (ReflectiveOperationException e) {
      // Reflection failures become AssertionError, so the test fails without declaring checked
      // exceptions.
      throw new AssertionError(e);
    }
  }

  static void waitUntil(BooleanSupplier condition, long millis)
  {
    // The condition is checked before the deadline, so a condition already true returns at once,
    // even with millis 0. The loop sleeps 10 ms between checks.
    long end = System.currentTimeMillis() + millis;
    while (!condition.getAsBoolean()) {
      assertTrue(System.currentTimeMillis() < end, "timed out waiting");
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  void waitState(int state, long millis)
  {
    waitUntil(() -> this.canvas.state == state, millis);
  }

  /** Presses each key and waits until the loop thread has handled it. */
  void press(int... keys)
  {
    for (int key : keys) {
      this.canvas.keyPressed(key);
      // keyPressed only queues the key. Equal queueHead and queueTail mean the queue is empty
      // again, so the loop thread has taken it.
      waitUntil(() -> get("queueHead").equals(get("queueTail")), 2000);
      try {
        // A further 30 ms gives the tick that took the key time to act on it before the next key
        // or check.
        Thread.sleep(30);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  /** Presses a key and waits for the screen it leads to. */
  void go(int key, int state)
  {
    // Most screens ignore keys until their third tick.
    long end = System.currentTimeMillis() + 1000;
    while (this.canvas.frameTick <= 2 && System.currentTimeMillis() < end) {
      Thread.yield();
    }
    this.canvas.keyPressed(key);
    waitState(state, 5000);
  }

  /** From the title through the first story, skipped, to level 1 being played. */
  void toFirstLevel()
  {
    toModes();
    skipToFirstLevel();
  }

  /** From the mode screen, with no level reached, through the skipped first story into level 1. */
  void skipToFirstLevel()
  {
    // State 16 is the first story; the left soft key skips it to state 6, and select starts play,
    // state 7.
    go(SELECT, 16);
    go(SOFT_LEFT, 6);
    go(SELECT, 7);
  }

  /** Whether MicroEmulator has destroyed the game's MIDlet. */
  boolean destroyed()
  {
    return MIDletBridge.getMIDletContext(this.midlet) == null;
  }

  /** From the title to the mode screen. */
  void toModes()
  {
    go(SELECT, 4);
    toModesFromMenu();
  }

  void toModesFromMenu()
  {
    go(SELECT, 17);
  }

  /** The key that sends the cars of each side: 0 top, 1 right, 2 bottom, 3 left. */
  static final int[] SIDE_KEYS = { UP, RIGHT, DOWN, LEFT };

  /** Sends one car waiting at its stop line, once no car sent before is still on the road. */
  void sendWaitingCars()
  {
    GameCanvas canvas = this.canvas;
    int waiting = -1;
    for (int i = 0; i < canvas.blockCount; i++) {
      // A car with slot 10 set is still driving, so nothing is sent until no sent car is left.
      // Otherwise the first car stopped at its line, with slot 6 at zero, is picked.
      if (canvas.blocks[i][10] != 0) {
        return;
      }
      if (canvas.blocks[i][6] == 0 && waiting < 0) {
        waiting = i;
      }
    }
    // Presses only in play, state 7, so the key never lands on an end screen; the key comes from
    // the car's side in slot 4.
    if (waiting >= 0 && canvas.state == 7) {
      press(SIDE_KEYS[canvas.blocks[waiting][4]]);
    }
  }

  /** Plays the level by sending the cars one by one as they stop, until the level ends. */
  void playUntil(int state, long millis)
  {
    // Each poll sends at most one car, so levels that need several cars advance as earlier cars
    // leave.
    waitUntil(() -> {
      sendWaitingCars();
      return this.canvas.state == state;
    }, millis);
  }

  /** A started game whose loop thread does nothing, so rules can be run from the test alone. */
  static GameDriver paused()
  {
    GameDriver game = start();
    game.pause();
    return game;
  }

  /** Parses the shipped script of a mission level (numbered from 0) as the game does. */
  void parseLevel(int level)
  {
    this.canvas.mode = 0;
    this.canvas.level = level;
    call("initLevel");
  }

  /** Stops the loop thread's work, so a rule can be run from the test alone. */
  void pause()
  {
    // The game stops ticking on hideNotify, as PauseTest shows. The 300 ms let a tick already
    // running finish before the test touches fields.
    this.canvas.hideNotify();
    try {
      Thread.sleep(300);
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
  }

  Object get(String name)
  {
    try {
      // getDeclaredField finds fields declared in GameCanvas itself, private ones included, but
      // not inherited ones.
      Field field = GameCanvas.class.getDeclaredField(name);
      field.setAccessible(true);
      return field.get(this.canvas);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  void set(String name, Object value)
  {
    try {
      Field field = GameCanvas.class.getDeclaredField(name);
      field.setAccessible(true);
      field.set(this.canvas, value);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  Object call(String name, Object... args)
  {
    // Takes the first declared method with this name and argument count, so overloads of equal
    // arity are not told apart. invoke unboxes the boxed arguments for primitive parameters.
    for (Method method : GameCanvas.class.getDeclaredMethods()) {
      if (method.getName().equals(name) && method.getParameterCount() == args.length) {
        try {
          method.setAccessible(true);
          return method.invoke(this.canvas, args);
        } catch (java.lang.reflect.InvocationTargetException e) {
          // Unwraps the game's own exception, so the test reports that rather than the reflection
          // wrapper.
          throw new AssertionError(e.getCause());
        } catch (ReflectiveOperationException e) {
          throw new AssertionError(e);
        }
      }
    }
    throw new AssertionError("no method " + name);
  }
}
