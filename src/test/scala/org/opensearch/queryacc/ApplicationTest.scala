/*
 * Runs Application's main against an S3 endpoint that a bash script serves on a free loopback
 * port. It then captures what main prints and checks that exactly two dated revenue rows come out.
 */
package org.opensearch.queryacc

import java.io.{BufferedReader, ByteArrayOutputStream, InputStreamReader}
import java.net.{InetAddress, ServerSocket}

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ApplicationTest {

  @Test def mainPrintsTheRevenueOfTheSampleReadFromS3(): Unit = {
    // Port 0 lets the system pick a free loopback port, and closing the socket frees that port for
    // the script to bind.
    val socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress)
    val port = socket.getLocalPort
    socket.close()
    val server = new ProcessBuilder("bash", "stubs/s3/serve.sh", port.toString).start()
    try {
      // Blocks until the script's first output line, which must be ready, before Spark is pointed
      // at the endpoint.
      assertEquals("ready", new BufferedReader(new InputStreamReader(server.getInputStream)).readLine())
      System.setProperty("spark.hadoop.fs.s3a.endpoint", s"http://127.0.0.1:$port")
      val out = new ByteArrayOutputStream()
      Console.withOut(out)(Application.main(Array()))
      // Keeps only table rows whose first cell starts with a four-digit year and strips every
      // space, so show's padding and the row order do not matter.
      val rows = out.toString.split("\n").filter(_.matches("\\|\\s*\\d{4}-.*")).map(_.replace(" ", "")).toSet
      // l_quantity < 24 leaves out (1996-03-01, AIR) at 30 and the only (1996-04-10, SHIP) row, at 24:
      // MAIL 1000.00 * 0.05 + 2000.50 * 0.10, AIR 400.00 * 0.25.
      assertEquals(Set("|1996-02-12|MAIL|250.0500|", "|1996-03-01|AIR|100.0000|"), rows)
    } finally server.destroy()
  }
}
