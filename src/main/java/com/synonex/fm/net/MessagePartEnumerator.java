/*
 * Flattens a tree of MIME parts into a list when it is constructed. _parse adds each part before
 * its children, depth first, and descends into multipart bodies and embedded message/rfc822
 * messages. The enumeration then walks that list with one index.
 */
package com.synonex.fm.net;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.mail.Multipart;
import javax.mail.Part;

class MessagePartEnumerator implements Enumeration  {

private Part root = null;
private Vector parts= new Vector(10);
private int index=0;

  public MessagePartEnumerator(Part m) {
    root = m;
    _parse(m);
  }

  public boolean hasMoreElements(){
    return (parts.size() > index) ? true : false;
  }

  public Object nextElement() throws NoSuchElementException {
    // A null root leaves the list empty, so this check only gives a clearer message than the one
    // below.
    if (root == null){
      throw new NoSuchElementException("Null Message passed to constructor");
    }
    if (!hasMoreElements()) {
      throw new NoSuchElementException("No more body parts");
    }
    return parts.elementAt(index++);
  }

  // Adds the part and, recursively, all of its nested parts.
  private void _parse( Part m ) {
    if (m == null) return;

    parts.addElement(m);

    try {
      if (m.isMimeType("multipart/*")) {
        Multipart mp = (Multipart)m.getContent();
        int count = mp.getCount();
        for (int i = 0; i < count; i++)
          _parse(mp.getBodyPart(i));
      } else if (m.isMimeType("message/rfc822")) {
        _parse((Part)m.getContent());
      }

    } catch (Exception x) {
      // A failure while reading content is printed and then swallowed. Parts already added stay in
      // the list, so the enumeration may return only part of the tree.
      System.out.println("Error parsing MultiPart message [MessagePartEnumerator]");
      x.printStackTrace();
    }
  }
}
