/*
 * Static helpers over circle and member lists: reserved-name checks, name lookup and exclusion,
 * filtering out empty circles, extracting and excluding contact identifiers, comparing id lists
 * and joining contact names. Each filter builds and returns a new list; excludeSelectedMembers
 * also reorders the identifier array it is given.
 */
package uk.co.ee.soldatia.helpers.circle_utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import uk.co.ee.soldatia.helpers.Utils;
import uk.co.ee.soldatia.models.CircleMember;
import uk.co.ee.soldatia.models.CircleModel;

public class CircleUtils {

  /**
   * These values are placed in lowercase
   */
  private static String[] sNamesToReject = { "facebook", "me", "address book" };

  /**
   * Refuses only an exact lowercase match in the default locale: "Facebook" and "ME" are refused,
   * "Facebook2" is allowed.
   */
  public static boolean isCircleNameChangeAllowed(CircleModel circleToCheck) {
    boolean isAllowed = false;
    String circleName = circleToCheck.getName().toLowerCase(Locale.getDefault());

    for (String nameToReject : sNamesToReject) {
      if (circleName.equals(nameToReject)) {
        return isAllowed;
      }
    }

    isAllowed = true;

    return isAllowed;
  }

  /**
   * Compares names case-sensitively, unlike excludeCircleWithName and findCircleWithName, so
   * "work" does not match "Work".
   */
  public static boolean circleNameIsPresent(String nameToCheck, List<CircleModel> circles) {
    boolean result = false;
    for (CircleModel circle : circles) {
      if (circle.getName().equals(nameToCheck)) {
        result = true;
        break;
      }
    }
    return result;
  }

  public static List<CircleModel> filterEmptyCircles(List<CircleModel> circles) {
    List<CircleModel> result = new ArrayList<CircleModel>();
    for (CircleModel circle : circles) {
      if (circle.getMembersCount() != 0) {
        result.add(circle);
      }
    }
    return result;
  }

  public static List<CircleModel> excludeCircleWithName(List<CircleModel> circles, String name) {
    List<CircleModel> result = new ArrayList<CircleModel>();
    Locale locale = Locale.getDefault();
    for (CircleModel circle : circles) {
      // Drops every circle whose name matches ignoring case, not just the first.
      if (!circle.getName().toLowerCase(locale).equals(name.toLowerCase(locale))) {
        result.add(circle);
      }
    }
    return result;
  }

  /**
   * Returns the first case-insensitive match, or null when no circle matches or the list is empty.
   */
  public static CircleModel findCircleWithName(List<CircleModel> circles, String name) {
    CircleModel result = null;
    for (CircleModel circle : circles) {
      if (circle.getName().toLowerCase(Locale.getDefault()).equals(name.toLowerCase(Locale.getDefault()))) {
        result = circle;
        break;
      }
    }
    return result;
  }

  public static String[] extractIdentifiersFromMembers(List<CircleMember> members) {
    String[] result = new String[members.size()];
    for (int i = 0; i < members.size(); i++) {
      result[i] = members.get(i).getContactIdentifier();
    }
    return result;
  }

  /**
   *
   * @param members members to filter
   * @param selectedIdentifiers identifiers to exclude; the array is sorted in place
   *
   * @return the members whose identifier is not among the selected ones
   */
  public static List<CircleMember> excludeSelectedMembers(List<CircleMember> members, String[] selectedIdentifiers) {
    List<CircleMember> result = new ArrayList<CircleMember>();
    // binarySearch needs a sorted array; a negative position means the member's identifier is not
    // selected, so the member is kept.
    Arrays.sort(selectedIdentifiers);
    for (CircleMember member : members) {
      int position = Arrays.binarySearch(selectedIdentifiers, member.getContactIdentifier());
      if (position < 0) {
        result.add(member);
      }
    }
    return result;
  }

  /**
   * True only for a non-null list holding exactly one circle whose model reports Facebook; null,
   * empty or longer lists give false.
   */
  public static boolean isOnlyFacebookPresent(List<CircleModel> circles) {
    boolean result = false;
    if (circles != null) {
      if (circles.size() == 1) {
        CircleModel circle = circles.get(0);
        result = circle.isFacebook();
      }
    }
    return result;
  }

  /**
   * Equal sizes plus every id of ids1 being found in ids2. Duplicates are not counted, so [1, 1]
   * against [1, 2] yields true.
   */
  public static boolean areCircleIdsEquals(List<Integer> ids1, List<Integer> ids2) {
    boolean result = true;
    if (ids1.size() == ids2.size()) {
      for (Integer id : ids1) {
        if (!Utils.arrayHasIntegerValue(ids2, id)) {
          result = false;
          break;
        }
      }
    } else {
      result = false;
    }
    return result;
  }

  public static boolean isCircleFacebook(CircleModel circle) {
	String name = circle.getName();
    // Matches the whole name ignoring case, so "FACEBOOK" counts but "Facebook friends" does not.
    return name.toLowerCase(Locale.getDefault()).equals("facebook");
  }

  /**
   * Joins the names with no separator: "Ann" and "Lee" give "AnnLee". A null part is skipped, and
   * both null give "".
   */
  public static String concatenateContactNames(String firstName, String lastName) {
    StringBuilder result = new StringBuilder("");
    if (firstName != null) {
      result.append(firstName);
    }

    if (lastName != null) {
      result.append(lastName);
    }
    return result.toString();
  }
}
