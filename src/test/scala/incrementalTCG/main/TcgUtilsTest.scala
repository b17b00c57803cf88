/*
 * Checks that convertToDouble reads both a fraction, 3/4 as 0.75, and a decimal.
 */
package main.scala.incrementalTCG.main

import org.junit.Test
import org.junit.Assert._

class TcgUtilsTest {
  @Test def convertsRationalsAndDecimals(): Unit = {
    assertEquals(0.75, TcgUtils.convertToDouble("3/4"), 1e-9)
    assertEquals(2.5, TcgUtils.convertToDouble("2.5"), 1e-9)
  }
}
