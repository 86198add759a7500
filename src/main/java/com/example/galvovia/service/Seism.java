/*
 * Holds static descriptor state for the Seism$seism type. The static block hands descriptorData to
 * cq.a with a callback that stores root, takes element 0 of root.d(), and builds a dp from it, a
 * names array and the message and builder classes; descriptor stays null until that callback runs.
 */
package com.example.galvovia.service;

import com.a.a.cg;
import com.a.a.cq;
import com.a.a.cr;
import com.a.a.cy;
import com.a.a.dp;

public final class Seism {
  private Seism() {
  }
  static cg internal_static_seism_descriptor;
  static dp internal_static_seism_fieldAccessorTable;

  public static cq getDescriptor() {
    return descriptor;
  }
  static cq descriptor;
  public static void registerAllExtensions(cy registry) {
  }
  static {
    String[] descriptorData = {
      ""
    };
    cq.a(descriptorData, new cq[] {
    }, new cr() {
      public cy assignDescriptors(
          cq root) {
        descriptor = root;
        internal_static_seism_descriptor =
          getDescriptor().d().get(0);
        internal_static_seism_fieldAccessorTable = new
          dp(internal_static_seism_descriptor,
            new String[] { "", "", "", "", "", "", "", "", "", "", "", "", }, Seism$seism.class, Seism$seism$Builder.class);
        return null;
      }
    });
  }

}
