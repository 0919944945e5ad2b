package com.es.lms.blackboard.service.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * Lombok names the accessors for isAvailable as isAvailable() and setAvailable(), not
 * isIsAvailable(). Unset ids default to 0, never null.
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class CourseMembershipDTO implements Serializable {

    private long userId;
    private long courseId;
    private boolean isAvailable; //To indicate whether the user can access the course content
    private String role;         //Name of the group that identifies the role in the course of the member.

}
