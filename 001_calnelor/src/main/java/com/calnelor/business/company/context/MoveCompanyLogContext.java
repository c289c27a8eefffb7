/*
 * Lets a context collect move log entries as untyped pairs, one at a time or in batches.
 */
package com.calnelor.business.company.context;

import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

public interface MoveCompanyLogContext {
  void addMoveLog(Pair<?, ?> log);

  void addMoveLogs(List<Pair<?, ?>> log);
}
