/*
 * Wraps either a TCP socket or a Bluetooth socket behind one command-and-reply interface. write
 * sends a command ended by a carriage return, then read blocks on the same socket until the '>'
 * prompt and stores the cleaned reply in out and outRaw. The getters only reflect the last
 * completed exchange, and a write that fails before reading leaves the previous answer in place.
 */
package com.ralrovan.obdlogiclite.connection;

import android.bluetooth.BluetoothSocket;

import com.ralrovan.obdlogiclite.main.App;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

class Stream {

  /**
   * 1 marks the TCP constructor and 2 the Bluetooth one; every stream lookup branches on this
   * value, and the other socket is null.
   */
  private final int type;
  private final Socket tcpSocket;
  private final BluetoothSocket bluetoothSocket;

  private String out, outRaw;

  public Stream(Socket socket) {
    type = 1;
    tcpSocket = socket;
    bluetoothSocket = null;
    out = "";
    outRaw = "";
  }

  public Stream(BluetoothSocket socket) {
    type = 2;
    tcpSocket = null;
    bluetoothSocket = socket;
    out = "";
    outRaw = "";
  }


  // write to the socket

  public boolean write(String command) {
    // Any exception, including an I/O error on either stream, is swallowed and reported as false.
    try {
      App.d("~~ write < " + command);
      command += '\r';
      if (isSocketDisconnected()) return false;
      OutputStream output = null;
      if (type == 1 && tcpSocket != null) {
        output = tcpSocket.getOutputStream();
      } else if (type == 2 && bluetoothSocket != null) {
        output = bluetoothSocket.getOutputStream();
      }
      if (output != null) {
        DataOutputStream dos = new DataOutputStream(output);
        byte[] buffer = command.getBytes("UTF-8");
        dos.write(buffer);
        dos.flush();
        // Success needs the reply to be read too, so true means both the send and read finished.
        if (read()) return true;
      }
    } catch (Exception e) {
    }
    return false;
  }


  // read from the socket until the '>' prompt

  private boolean read() {
    try {
      if (isSocketDisconnected()) return false;
      char previous = '\0';
      StringBuilder str = new StringBuilder();
      InputStream input = null;
      if (type == 1 && tcpSocket != null) {
        input = tcpSocket.getInputStream();
      } else if (type == 2 && bluetoothSocket != null) {
        input = bluetoothSocket.getInputStream();
      }
      if (input != null) {
        // The loop also ends at end of stream (-1); whatever was gathered is then still cleaned,
        // stored and reported as success.
        int in; while((in = input.read()) > -1) {
          char currentChar = (char)in;
          // '>' ends the reply only after some other character. A leading '>' or a repeated '>'
          // is skipped without stopping, and '>' is never appended.
          if (currentChar == '>' && previous != 0 && previous != currentChar) break;
          if (currentChar != '>') str.append(currentChar);
          previous = currentChar;
        }
        // cleaning out from extras
        out = str.toString().replaceAll("(\\r|\\n)", "").replaceAll("SEARCHING", "").replaceAll("(BUS INIT)|(BUSINIT)|(\\.{2,})","").trim();
        // raw output keeps the line breaks
        outRaw = str.toString().replaceAll("SEARCHING", "").replaceAll("(BUS INIT)|(BUSINIT)|(\\.{2,})","").trim();
        App.d("~~ read  > " + out);
        return true;
      }
    } catch (Exception e) {
    }
    return false;
  }


  // check if socket is connected

  private boolean isSocketDisconnected() {
    return type == 1 && (tcpSocket == null || !tcpSocket.isConnected())
      || type == 2 && (bluetoothSocket == null || !bluetoothSocket.isConnected());
  }


  // get output line

  public String getAnswer() {
    return out == null ? "" : out;
  }


    /**
     * Splits the raw reply into non-blank lines with spaces removed and lowercased, so "41 0D
     * 32\r41 0D 33" gives ["410d32", "410d33"]. A null or empty raw reply gives an empty array,
     * not null.
     */
    public String[] getRawAnswer() {
        String[] answerInRaw;
        if (outRaw == null || outRaw.isEmpty()) {
            answerInRaw = new String[0];
        } else {
            List<String> lines = new ArrayList<>();
            String[] answer = outRaw.split("[\\r\\n]");
            for (String raw : answer) {
                String line = raw.trim();
                if (!line.isEmpty()) {
                    lines.add(line.replace(" ", "").toLowerCase(Locale.US));
                }
            }
            answerInRaw = lines.toArray(new String[lines.size()]);
        }
        return answerInRaw;
    }


  // return the result in lower case

  public String getAnswerInLowerCase() {
    // Unlike getAnswer there is no null check; both constructors set out to "" and read only
    // assigns non-null strings.
    return out.toLowerCase(Locale.US);
  }
}
