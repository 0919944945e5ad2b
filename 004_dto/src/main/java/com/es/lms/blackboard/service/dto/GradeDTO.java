/*
 * Serializable holder for one user's grade and an updated flag, with Lombok-generated accessors,
 * builder and constructors.
 */
package com.es.lms.blackboard.service.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class GradeDTO implements Serializable {
    /**
     * Held as a String, unlike the long userId in CourseMembershipDTO.
     */
    private String userId;
    private double grade;
    private boolean updated;
}
