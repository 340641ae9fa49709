/*
 * Each subclass shares one paused game, started before its tests, so every test sets up the state
 * it needs.
 */
import org.junit.jupiter.api.BeforeAll;

/**
 * Rule tests: one started game whose loop thread is paused, so each rule runs from the test alone.
 */
abstract class PausedGameTest
{
  static GameDriver game;
  static GameCanvas canvas;

  @BeforeAll
  static void start()
  {
    game = GameDriver.paused();
    canvas = game.canvas;
  }
}
